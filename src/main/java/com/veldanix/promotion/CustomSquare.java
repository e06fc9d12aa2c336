package com.veldanix.promotion;

import java.io.File;

/**
 * The video file of one square and the waterfall entry it belongs to.
 */
public class CustomSquare {
    public File file;
    public Waterfall.AdData adData;
}
