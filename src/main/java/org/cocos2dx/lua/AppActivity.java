package org.cocos2dx.lua;

import android.app.Activity;

// Stand-in for the Cocos2d-x engine's activity that the game extends: a plain Activity.
public class AppActivity extends Activity {
}
