/*
 * Converts waterfall JSON text into a Waterfall through Gson and the Dto classes, one AdData per
 * WaterfallData entry in list order. Any failure, such as malformed or empty JSON, a missing list
 * or a non-numeric Repeat, is printed and yields null rather than an exception.
 */
package com.veldanix.promotion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Dto.waterfall.ApplicationDataDto;
import com.veldanix.promotion.Dto.waterfall.WaterfallDto;

public class WaterfallParser {
    String content;
    /**
     * One Gson is shared by all parsers; Gson instances are thread-safe.
     */
    private static Gson gson = new GsonBuilder().create();

    public WaterfallParser(String _content) {
        this.content = _content;
    }

    public Waterfall parseJson() {
        try {
            if (gson == null)
                gson = new GsonBuilder().create();

            WaterfallDto waterfallDto = gson.fromJson(content, WaterfallDto.class);

            if (waterfallDto == null)
                throw new Exception("Bad format of JSON");

            Waterfall newWaterfall = new Waterfall();

            for (ApplicationDataDto applicationDataDto : waterfallDto.WaterfallData) {
                // Bundle fills both name and package name, and every ad gets a fixed 608 by 1080
                // video size.
                Waterfall.AdData adData = newWaterfall.new AdData(
                        applicationDataDto.Id,
                        applicationDataDto.Bundle,
                        applicationDataDto.Bundle,
                        applicationDataDto.Image,
                        applicationDataDto.Video,
                        applicationDataDto.HeaderImage,
                        applicationDataDto.LogoImage,
                        applicationDataDto.PlayImage,
                        608,
                        1080
                );

                // Repeat is a numeric string, so "3" gives a display limit of 3, and a non-numeric
                // value aborts the whole parse.
                adData.setDisplayLimit(Integer.parseInt(applicationDataDto.Repeat));
                adData.setWaterfallName(applicationDataDto.AdName);

                newWaterfall.addAd(adData);

            }

            return newWaterfall;

        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }


}
