package io.dcloud.feature.uniapp.common;

import android.content.Context;

/** Stand-in for the DCloud uni-app runtime's module base class: the runtime hands in the page's instance. */
public abstract class UniModule {
    public Instance mUniSDKInstance;

    /** The page instance of the stand-in runtime; its context is the page's Activity. */
    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
