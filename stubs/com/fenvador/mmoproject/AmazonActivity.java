// Stand-in: the game's main activity, which is not part of this code; notifications open it.
package com.fenvador.mmoproject;

import android.app.Activity;

public class AmazonActivity extends Activity {
}
