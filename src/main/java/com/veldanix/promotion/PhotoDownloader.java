/*
 * Downloader for images: it takes the base arguments plus a caller-given file extension, stored
 * after the base constructor runs.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;

public class PhotoDownloader extends Downloader {

    public PhotoDownloader(Context _context, Handler _resultHandler, String _url, String _filename, String _extension, String _subFolder) {
        super(_context, _resultHandler, _url, _filename, _subFolder);
        this.extension = _extension;
    }
}
