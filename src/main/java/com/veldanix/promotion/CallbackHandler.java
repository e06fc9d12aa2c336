/*
 * Keeps one lazily created shared CallbackHandler. It carries the promotion activity's callbacks
 * object and a close callback that only writes a debug log line.
 */
package com.veldanix.promotion;

import android.util.Log;

import com.veldanix.promotion.Unity3d.SimpleCallback;

public class CallbackHandler {

    private static CallbackHandler instance = null;
    public static CallbackHandler getInstance() {
        if(instance == null) instance = new CallbackHandler();
        return instance;
    }

    public PromotionActivity.PromotionActivityCallbacks callbacks;
    public SimpleCallback onPromoClosed;

    /**
     * The constructor is public, so other instances can exist beside the one getInstance hands
     * out.
     */
    public CallbackHandler(){
        callbacks = new PromotionActivity.PromotionActivityCallbacks();
        onPromoClosed = new SimpleCallback() {
            @Override
            public void OnCallback() {
                Log.d("CP Square", "ON PROMO ClOSED CALLBACK");

            }
        };
    }
}
