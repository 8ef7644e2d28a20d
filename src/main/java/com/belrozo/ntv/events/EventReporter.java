/*
 * Sends one game event to the server whose address is set in the app manifest. report reads the
 * device uid and that address on the caller's thread, then posts both fields from a new thread.
 */
package com.belrozo.ntv.events;

import android.content.pm.PackageManager;

import com.belrozo.ntv.util2.AppUtils;

import java.util.HashMap;
import java.util.Map;

import jsModule.JsApi;

public class EventReporter {

    /** The manifest's meta-data that holds the event server's address. */
    static final String SERVER_KEY = "com.belrozo.ntv.EVENT_SERVER";

    /** Posts uid and event to the event server on a thread of its own, since post blocks. */
    public void report(String event) {
        // Read now, because JsApi.getUid uses JsApi.activity, which AppActivity.onCreate must
        // already have set.
        final Map<String, String> params = new HashMap<>();
        params.put("uid", JsApi.getUid());
        params.put("event", event);
        final String url;
        try {
            // If the package entry is not found, the event is dropped silently and nothing is
            // posted.
            url = JsApi.activity.getPackageManager().getApplicationInfo(JsApi.activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(SERVER_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.HttpUtils.post(url, params);
            }
        }).start();
    }
}
