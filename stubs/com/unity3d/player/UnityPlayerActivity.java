// Stand-in for the game engine's player activity, the host that calls com.lanletec.hkaux.
// The engine is not rebuilt: this is a plain Activity that lets the helpers run under Robolectric.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here, unlike Unity's UnityPlayerActivity, which creates and shows the player view on
 * create.
 */
public class UnityPlayerActivity extends Activity {
}
