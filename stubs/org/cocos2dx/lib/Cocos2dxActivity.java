// Stand-in for the Cocos2d-x engine's activity, which this project's Java side runs inside. It keeps
// the running activity for getContext() and runs "GL thread" work on the UI thread; no renderer.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    public void runOnGLThread(Runnable runnable) {
        // Cocos2d-x queues this on its GL render thread; here the UI thread runs it.
        runOnUiThread(runnable);
    }
}
