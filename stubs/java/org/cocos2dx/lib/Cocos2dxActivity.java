// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here): it loads the
// game's native library and gives the game's views and the banner a FrameLayout as content view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;
    protected FrameLayout mFrameLayout = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("game");
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }
}
