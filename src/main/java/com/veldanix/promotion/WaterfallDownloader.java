/*
 * Downloads waterfall JSON over HTTPS on a background thread, caches it as a ".json" file under
 * the app's cache directory, and parses it into a Waterfall. Context, url, filename, subFolder,
 * the timeouts, the executor and notifyResult come from the Downloader base class.
 * makeWaterfallRequest runs makeSynchronousDownloadWaterfallRequest on its own executor and posts
 * the Result to the callback. On a timeout or failure, an existing cached file is parsed and
 * returned as Success, so callers may get older data instead of an error.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class WaterfallDownloader extends Downloader{

    /**
     * Set from the constructor, then overwritten by every download or cache read.
     */
    Waterfall waterfall;

    public WaterfallDownloader(Context _context, Handler _resultHandler, String _url, String _filename, Waterfall _waterfall, String _subFolder) {
        super(_context, _resultHandler, _url, _filename, _subFolder);
        // The suffix of the cached file, so filename "square" is stored as "square.json".
        this.extension = ".json";
        this.waterfall = _waterfall;
    }


    /**
     * Each call creates a new single-thread executor, shut down once its task is done. Success,
     * timeout and error all reach the callback through notifyResult on resultHandler.
     */
    public void makeWaterfallRequest(DownloadCallback<Waterfall> callback)
    {
        executor_download = Executors.newSingleThreadScheduledExecutor();

        executor_download.execute(() -> {
            try {
                Result<Waterfall> result = this.makeSynchronousDownloadWaterfallRequest(this.context.getCacheDir().toString() + this.subFolder, this.filename);
                notifyResult(result, callback, resultHandler);
            } catch (Exception exception) {
                notifyResult(new Result.Error(exception), callback, resultHandler);
            }
        });
        executor_download.shutdown();
    }

    /**
     * Data is streamed into "waterfall.tmp" in the cache subfolder, whatever _folder is. It is
     * renamed to the final file only once it parses. On timeout or error the cached file is
     * returned if present, otherwise TimeOut or Error.
     */
    public Result<Waterfall> makeSynchronousDownloadWaterfallRequest(String _folder, String _filename) throws InterruptedException {

        try{
            Log.d("URL", "url: " + url);
            // Used only to find and create the target directory. The temp file below lives in
            // cache dir plus subFolder, so both folders exist only when _folder is that same path,
            // as makeWaterfallRequest passes.
            File outputFile = new File(_folder, _filename + extension);
            File dir = outputFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            URL url = new URL(this.url);

            Log.d("URL CONNECTION", "starting...");

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only the connect phase is bounded here. The read timeout is set after the stream
            // opens.
            connection.setConnectTimeout(connectTimeout);

            long timer = System.currentTimeMillis();

            Log.d("call time", Long.toString(timer));

            connection.connect();

            Log.d("call time", Long.toString(System.currentTimeMillis() - timer));

            // A 4xx or 5xx status makes getInputStream throw, which lands in the general catch and
            // its cache fallback.
            int responseCode = connection.getResponseCode();

            Log.d("response code", Integer.toString(responseCode));

            File tmpFile = new File(context.getCacheDir() + this.subFolder, "waterfall.tmp");
            FileOutputStream fos = new FileOutputStream(tmpFile);

            long timerGetStream = System.currentTimeMillis();
            InputStream is = connection.getInputStream();
            Log.d("call timeout", Integer.toString(connection.getReadTimeout()));
            long lastReadTime = System.currentTimeMillis();
            long time = lastReadTime - timerGetStream;
            Log.d("call time write", Long.toString(time));

            // Set after the stream opens, so it bounds each later read; a stall longer than this
            // throws SocketTimeoutException.
            connection.setReadTimeout(chunkTimeout);
            byte[] buffer = new byte[1024];
            int bytesRead;
            timerGetStream = System.currentTimeMillis();
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
                // total time spent reading, up to the previous chunk
                time = lastReadTime - timerGetStream;

                // With a downloadTimeout of 5000 ms, a chunk arriving after the previous one came
                // 5200 ms into reading hits this branch. That chunk is written to the temp file
                // before the check.
                if (time > downloadTimeout) {
                    File file = new File(_folder, _filename + extension);
                    if (file.exists())
                    {
                        Log.d("WaterfallStatus", "Already in cache");
                        waterfall = this.ContentToWaterfall(file);
                        return new Result.Success<Waterfall>(waterfall);
                    }
                    throw new SocketTimeoutException();
                }
                lastReadTime = System.currentTimeMillis();
            }
            fos.close();

            waterfall = this.ContentToWaterfall(tmpFile);
            // An unparsable download goes the way of a failed one and leaves the cached copy in place.
            if (waterfall == null) throw new IOException("waterfall not parsed");
            tmpFile.renameTo(new File(_folder, _filename + extension));
            return new Result.Success<Waterfall>(waterfall);

        } catch (SocketTimeoutException exception) {
            File file = new File(_folder, _filename + extension);
            if (file.exists()) {
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = this.ContentToWaterfall(file);
                return new Result.Success<Waterfall>(waterfall);
            } else {
                Log.d("timeout reached", exception.toString());
                return new Result.TimeOut(exception);
            }
        } catch (Exception exception) {
            Log.d("download fail", exception.toString());
            File file = new File(_folder, _filename + extension);
            if (file.exists()) {
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = this.ContentToWaterfall(file);
                return new Result.Success<Waterfall>(waterfall);
            } else {
                return new Result.Error(exception);
            }
        }
    }

    /**
     * Rejoins the file's lines with "\n". A read error is printed and whatever was read so far is
     * still parsed. Returns null when parsing fails.
     */
    private Waterfall ContentToWaterfall(File _file) {

        StringBuilder contentBuilder = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(_file.getPath())))
        {

            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null)
            {
                contentBuilder.append(sCurrentLine).append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        String content = contentBuilder.toString();
        WaterfallParser wp = new WaterfallParser(content);
        return wp.parseJson();
    }

}
