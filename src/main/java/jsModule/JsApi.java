/*
 * Shares the game activity and derives the device uid from it; getUid needs activity set first.
 */
package jsModule;

import android.app.Activity;

import com.belrozo.ntv.util2.AppUtils;

public class JsApi {

    /** The running game activity, set by AppActivity.onCreate. */
    public static Activity activity;

    public static String getUid() {
        return AppUtils.StoreUtils.getDeviceId(activity);
    }
}
