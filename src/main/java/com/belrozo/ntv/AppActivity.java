/*
 * Hosts the Cocos2d-x game activity. onCreate publishes this instance as JsApi.activity for the JS
 * bridge and event reporting. Every activity result is passed to the BillingManager singleton so
 * that a pending purchase flow can finish.
 */
package com.belrozo.ntv;

import android.content.Intent;
import android.os.Bundle;

import com.belrozo.ntv.billing.BillingManager;

import jsModule.JsApi;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JsApi.activity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
