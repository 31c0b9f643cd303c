package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the DCloud runtime's preferences helper: the app's SharedPreferences of that name. */
public final class SP {
    private SP() {
    }

    public static SharedPreferences getOrCreateBundle(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
