/*
 * Root of a waterfall feed: the WaterfallData list Gson fills from JSON.
 */
package com.veldanix.promotion.Dto.waterfall;

import java.util.List;

public class WaterfallDto {
    public List<ApplicationDataDto> WaterfallData;
}
