/*
 * Defines the callback through which a single string result is delivered to the caller, plus
 * NativeData, a plain holder of nine string fields describing an ad event. Each NativeData field
 * carries a Gson SerializedName, so serializing with Gson emits exactly those JSON keys whatever
 * the Java field names are.
 */
package com.veldanix.promotion.Unity3d;

import com.google.gson.annotations.SerializedName;

public interface EventResultCallback {

    class NativeData {
        @SerializedName("EventType")
        public String EventType;
        @SerializedName("AdidValue")
        public String AdidValue;
        @SerializedName("SourceValue")
        public String SourceValue;
        @SerializedName("DestinationValue")
        public String DestinationValue;
        @SerializedName("ImageValue")
        public String ImageValue;
        @SerializedName("DateValue")
        public String DateValue;
        @SerializedName("DestinationStoreId")
        public String DestinationStoreId;
        /**
         * The JSON key is "Campaign" while the Java field is WaterfallName, so code reading the
         * JSON must use "Campaign".
         */
        @SerializedName("Campaign")
        public String WaterfallName;
        @SerializedName("AfAd")
        public String AfAd;

        /**
         * Copies each argument into the field of the same position with no checks, so null
         * arguments simply become null fields.
         */
        public NativeData(String eventType, String adidValue, String sourceValue, String destinationValue, String imageValue, String dateValue, String destinationStoreId, String waterfallName, String afAd) {
            this.EventType = eventType;
            this.AdidValue = adidValue;
            this.SourceValue = sourceValue;
            this.DestinationValue = destinationValue;
            this.ImageValue = imageValue;
            this.DateValue = dateValue;
            this.DestinationStoreId = destinationStoreId;
            this.WaterfallName = waterfallName;
            this.AfAd = afAd;
        }
    }

    void OnResult(String result);
}
