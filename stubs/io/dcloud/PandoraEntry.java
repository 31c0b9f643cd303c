package io.dcloud;

import android.app.Activity;

/** Stand-in for the DCloud uni-app runtime's main activity: a plain activity, no runtime behind it. */
public class PandoraEntry extends Activity {
}
