/*
 * Tests what reaches JavaScript: the scripts in jsCalls() must carry their arguments as literals,
 * and JsApi.getUid must give the android_id setting once it is set, else Build.SERIAL.
 */
package com.belrozo.ntv;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.provider.Settings;

import com.belrozo.ntv.billing.BillingManager;
import com.google.gson.JsonParser;

import jsModule.Js;
import jsModule.JsApi;

import org.junit.Test;

public class JsBridgeTest extends AppTestBase {

    @Test
    public void callbacksReachJsAsLiterals() {
        BillingManager.getInstance().reportSubscribed("onSubscribed");
        assertEquals("onSubscribed(false)", jsCalls().get(0));

        String text = "say \"hi\" \\ bye";
        Js.call("onText", text);
        String script = jsCalls().get(1);
        // Cuts off "onText(" and the final ")" so only the argument is left; it must parse as a
        // JSON string back to the exact text, so the quotes and backslash were escaped.
        String literal = script.substring("onText(".length(), script.length() - 1);
        assertEquals(text, JsonParser.parseString(literal).getAsString());
    }

    @Test
    public void uidIsAndroidIdElseSerial() {
        assertEquals(Build.SERIAL, JsApi.getUid());
        Settings.System.putString(activity.getContentResolver(), "android_id", "a1b2c3");
        assertEquals("a1b2c3", JsApi.getUid());
    }
}
