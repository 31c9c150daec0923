// Stand-in for the game engine's Java helper: the running activity, and the writable folder where
// the engine writes its files (screenshot.png among them).
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    static Activity sActivity;

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getCocos2dxWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }
}
