package com.veldanix.promotion.Dto;

import java.util.List;

/**
 * The GDPR pop-up settings: the texts and links GdprActivity shows, and the GDPR age.
 */
public class PopUpSettingsDto {
    public PopUpStringsDto PopUpStrings;
    public int GdprAge;

    public static class PopUpStringsDto {
        public String Header;
        public String Description;
        public String ActionText;
        public List<ExtraTextDto> ExtraTexts;
        public List<ClickableLinkDto> ClickableLinks;
    }

    public static class ExtraTextDto {
        public String Header;
        public String Text;
    }
}
