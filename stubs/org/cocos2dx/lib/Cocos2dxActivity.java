// Stand-in for the game engine's Java activity, which no registry serves: a plain activity that
// Cocos2dxHelper hands out. No GL view, no native library, no engine calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sActivity = this;
    }
}
