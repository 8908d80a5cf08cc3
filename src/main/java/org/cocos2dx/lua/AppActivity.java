package org.cocos2dx.lua;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x template's activity that the game extends.
 * The engine (its GL view and Lua runtime) is not rebuilt here: this adds nothing to Activity.
 */
public class AppActivity extends Activity {
}
