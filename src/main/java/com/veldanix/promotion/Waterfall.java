/*
 * Keeps an ordered list of ads under a waterfall id, with each ad's display count and limit stored
 * in the app's private preferences file, named after the package plus ".promotion". Keys take the
 * form waterfallId-adId-field, so the same ad id under two waterfalls keeps separate counts.
 * synchronizeWithPreferences loads each ad's saved count and writes its id, package and limit.
 * increaseDisplayCount bumps one ad's count in memory and in storage. AdData is an inner class, so
 * each instance is made through a Waterfall object, as in newWaterfall.new AdData(...).
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

public class Waterfall {
    /**
     * Keeps insertion order. getApps returns this same Vector, so changes made through it show up
     * here.
     */
    private Vector<AdData> adsData;
    private String id;

    public Waterfall() {
        adsData = new Vector<AdData>();
        // Key prefix used until setId replaces it, so ads of unnamed waterfalls share the
        // "default-" keys.
        id = "default";
    }

    public void addAd(AdData _adData) {
        adsData.add(_adData);
    }

    public Vector<AdData> getApps() {
        return adsData;
    }

    public String getId() {
        return id;
    }

    public void setId(String _id) {
        this.id = _id;
    }

    /**
     * With id "default" and ad id "42", the count is read from "default-42-displayCount", and 0 is
     * used when the key is missing. Only the count is read back; id, package and limit are written
     * each time.
     */
    public void synchronizeWithPreferences(Activity activity) {
        // open shared preferences and update stats
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        for (AdData app : adsData) {
            app.setDisplayCount(sharedPref.getInt(this.id + "-" + app.getId() + "-" + "displayCount", 0));

            // save basic data in prefs
            editor.putString(this.id + "-" + app.getId() + "-" + "id", app.getId());
            editor.putString(this.id + "-" + app.getId() + "-" + "package", app.getPackageName());
            editor.putInt(this.id + "-" + app.getId() + "-" + "displayLimit", app.getDisplayLimit());
        }
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    /**
     * The ad need not be in this waterfall's list; its key just uses this waterfall's id. A stored
     * count of 2 becomes 3, both on the object and under the key.
     */
    public void increaseDisplayCount(Activity activity, AdData app) {
        // open shared preferences and update stats
        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);

        app.setDisplayCount(app.getDisplayCount() + 1);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(this.id + "-" + app.getId() + "-" + "displayCount", app.getDisplayCount());
        editor.commit();
    }

    /**
     * The four-argument constructor leaves video and image URLs null, so hasVideo is false. Int
     * fields start at 0, so displayLimit stays 0 until set.
     */
    public class AdData {
        private String id;
        private String name;
        private String packageName;
        private String imageUrl;
        private String videoUrl;
        private String headerImageUrl;
        private String logoImageUrl;
        private String playImageUrl;
        /**
         * Stays 0 unless given by the long constructor or a setter; the parser always passes 608
         * by 1080.
         */
        private int videoWidth;
        private int videoHeight;
        private int displayCount;
        private int displayLimit;
        /**
         * Changed only through setOrder; no code here reads or orders by it.
         */
        private int order;
        private String cacheImage;

        private String waterfallName;

        public AdData(String _id, String _name, String _packageName, String _iconUrl) {
            this.id = _id;
            this.name = _name;
            this.packageName = _packageName;
            this.imageUrl = _iconUrl;
        }

        public AdData(String _id, String _name, String _packageName, String _iconUrl, String _Video, String _HeaderImageUrl, String _LogoImageUrl, String _PlayImageUrl, int width, int height) {
            this.id = _id;
            this.name = _name;
            this.packageName = _packageName;
            this.imageUrl = _iconUrl;
            this.videoUrl = _Video;
            this.headerImageUrl = _HeaderImageUrl;
            this.logoImageUrl = _LogoImageUrl;
            this.playImageUrl = _PlayImageUrl;
            videoWidth = width;
            videoHeight = height;
        }
        public AdData() {
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public void setPackageName(String _packageName) {
            this.packageName = _packageName;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }

        public void setImageUrl(String _iconUrl) {
            this.imageUrl = _iconUrl;
        }

        public int getDisplayLimit() {
            return this.displayLimit;
        }

        public void setDisplayLimit(int _displayLimit) {
            this.displayLimit = _displayLimit;
        }

        public int getDisplayCount() {
            return this.displayCount;
        }

        public void setDisplayCount(int _displayCount) {
            this.displayCount = _displayCount;
        }

        public int getOrder() {
            return this.order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getHeaderImageUrl() {
            return headerImageUrl;
        }

        public void setHeaderImageUrl(String headerImageUrl) {
            this.headerImageUrl = headerImageUrl;
        }

        public String getLogoImageUrl() {
            return logoImageUrl;
        }

        public void setLogoImageUrl(String logoImageUrl) {
            this.logoImageUrl = logoImageUrl;
        }

        public String getPlayImageUrl() {
            return playImageUrl;
        }

        public void setPlayImageUrl(String playImageUrl) {
            this.playImageUrl = playImageUrl;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public void setVideoWidth(int videoWidth) {
            this.videoWidth = videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public void setVideoHeight(int videoHeight) {
            this.videoHeight = videoHeight;
        }

        /**
         * Only a null URL counts as no video.
         */
        public boolean hasVideo() {
            return videoUrl != null;
        }

        public String getCacheImage() {
            return cacheImage;
        }

        public void setCacheImage(String cacheImage) {
            this.cacheImage = cacheImage;
        }

        /**
         * Filled by WaterfallParser from the entry's AdName field.
         */
        public String getWaterfallName(){
            return waterfallName;
        }

        public void setWaterfallName(String value){
            waterfallName = value;
        }
    }

}
