/*
 * Turns a Java call into a JS call string and hands it to the Cocos2d-x engine.
 */
package jsModule;

import com.belrozo.ntv.util2.JsonUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class Js {

    /**
     * Calls the JS function with each argument written as a JS literal, e.g.
     * call("cb", true, "a") evaluates cb(true,"a") on the engine's GL thread.
     */
    public static void call(String function, Object... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            script.append(JsonUtils.toJson(args[i]));
        }
        final String js = script.append(')').toString();
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }
}
