/*
 * One waterfall entry parsed from the feed JSON; Gson matches these field names to the JSON keys.
 */
package com.veldanix.promotion.Dto.waterfall;

public class ApplicationDataDto {
    public String Id;
    public String Bundle;
    public String Image;
    public String Video;
    public String HeaderImage;
    public String LogoImage;
    public String PlayImage;
    public String Repeat;
    public String AdName;
}
