/*
 * Receives a download's outcome as a Result: Success, Error or TimeOut.
 */
package com.veldanix.promotion;

public interface DownloadCallback<T> {
    void onComplete(Result<T> result);
}
