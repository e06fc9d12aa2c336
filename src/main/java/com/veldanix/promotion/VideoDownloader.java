/*
 * Downloader whose files always get the ".mp4" extension, set after the base constructor runs.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;

public class VideoDownloader extends Downloader {

    public VideoDownloader(Context _context, Handler _resultHandler, String _url, String _filename, String _subFolder) {
        super(_context, _resultHandler, _url, _filename, _subFolder);
        this.extension = ".mp4";
    }
}
