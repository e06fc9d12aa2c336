/*
 * Serialises an event's NativeData to a JSON string with default Gson settings.
 */
package com.veldanix.promotion;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;

public class JSONLoader {

    public String getJsonFromEvent(EventResultCallback.NativeData _data) {
        return new GsonBuilder().create().toJson(_data);
    }
}
