// Stand-in for the Cocos2d-x engine's JavaScript bridge: there is no JS engine here, so each script
// that the Java side hands to JS is written to the log under the tag "evalString".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        Log.i("evalString", value);
        // Cocos2d-x evaluates the script; this only logs it.
        return 0;
    }
}
