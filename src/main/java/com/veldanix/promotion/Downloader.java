/*
 * Fetches one remote file into a subfolder of the app cache directory on a background executor and
 * passes the outcome to a callback on the thread behind resultHandler. makeDownloadRequest runs
 * DownloadIfNecessary. That method first prunes .tmp files and old entries, returns the cached
 * file if filename plus extension already exists, and otherwise calls Download to stream the URL
 * into a .tmp file and rename it. TryToRetrieveFileInCache instead returns the first entry listed
 * in the subfolder, with no network access. extension is never assigned in this class, yet both
 * the cache lookup and the final file name append it.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public abstract class Downloader {
    protected final Context context;
    protected final Handler resultHandler;
    protected ExecutorService executor_download;
    protected ExecutorService executor_retrieve;
    protected String url;
    protected String subFolder;
    protected String filename;
    protected String extension;
    /**
     * All three are milliseconds: connectTimeout goes to the connection, chunkTimeout becomes the
     * read timeout, and downloadTimeout bounds the whole read loop in Download.
     */
    protected int connectTimeout = 300;
    protected int chunkTimeout = 1000;
    protected long downloadTimeout = 2800;

    public Downloader(Context _context, Handler _resultHandler, String _url, String _filename, String _subFolder){
        this.context = _context;
        this.resultHandler = _resultHandler;
        this.url = _url;
        this.filename = _filename;
        this.subFolder = _subFolder;
    }
    public void makeDownloadRequest(final DownloadCallback<File> callback){

        // Each request makes its own single-thread executor, so work leaves the caller's thread;
        // it is shut down once its one task is done. The result comes back through resultHandler.
        executor_download = Executors.newSingleThreadScheduledExecutor();
        executor_download.execute(() -> {
            try {
                // download unless already cached.
                final Result<File> result = DownloadIfNecessary(context.getCacheDir().toString() + this.subFolder, filename);
                // callback method.
                notifyResult(result, callback, resultHandler);
            } catch (Exception e) {
                // error condition.
                notifyResult(new Result.Error<File>(e), callback, resultHandler);
            }
        });
        // executor_download is overwritten on each call, so the field only refers to the most
        // recent request's executor.
        executor_download.shutdown();
    }

    /**
     * Handler.post queues the lambda on the handler's looper, so onComplete runs on that thread
     * rather than on the executor thread that produced the result.
     */
    public void notifyResult(final Result result, final DownloadCallback callback, final Handler resultHandler){
        resultHandler.post(() -> callback.onComplete(result));

    }
    /**
     *
     * @return the cached or downloaded file, or a timeout / error result
     * @throws InterruptedException
     */
    public Result<File> DownloadIfNecessary(String path, String filename) throws InterruptedException {
        File file;
        try {
            // Pruning runs before every lookup, so partial .tmp files left by an interrupted
            // earlier download are removed before anything is read or written.
            DeleteTmpFiles(path);
            DeleteOldFiles(path);
            file = new File(path, filename + this.extension);

            // Creates the subfolder on first use so the FileOutputStream in Download has a
            // directory to write into.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            if (file.exists()) {
                //the file already exists in cache, use it
                Log.d("FileStatus", "Already in cache");
                return new Result.Success<>(file);
            } else {

                return new Result.Success<>(Download(path));
            }
        } catch (SocketTimeoutException e){
            Log.d("timeout reached", e.toString());
            return new Result.TimeOut(e);
        } catch (Exception e) {
            Log.d("download fail", e.toString());
            return new Result.Error(e);
        }
    }
    /**
     * Opens a GET connection and copies the body in 64-byte reads into filename.tmp, then renames
     * it to filename plus extension. A file cut short by an exception therefore never carries the
     * final name that DownloadIfNecessary treats as cached.
     */
    private File Download(String _path) throws IOException {
        URL url = new URL(this.url);
        Log.d("URL CONNECTION", "starting video1");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if(this.url.contains("https://")){
            connection = (HttpsURLConnection) url.openConnection();
        }
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(connectTimeout);
        long initialTime = System.currentTimeMillis();
        Log.d("URL CONNECTION", "starting video2");
        connection.connect();
        Log.d("URL CONNECTION", "starting video3");
        Log.d("call time", Long.toString(System.currentTimeMillis()-initialTime));
        Log.d("response code", Integer.toString(connection.getResponseCode()));


        File file = new File(_path, filename + ".tmp");
        FileOutputStream fileOutput = new FileOutputStream(file);


        long initialTimeReadWrite = System.currentTimeMillis();
        InputStream inputStream = connection.getInputStream();
        Log.d("call timeout", Integer.toString(connection.getReadTimeout()));
        long finalTime = System.currentTimeMillis() ;
        Log.d("call time write", Long.toString(finalTime-initialTimeReadWrite));


        connection.setReadTimeout(chunkTimeout);
        //create a buffer...
        byte[] buffer = new byte[64];
        int bufferLength = 0;
        long chunkInitialTime = System.currentTimeMillis();

        // read returns -1 at end of stream; because the test is > 0, a zero-length read also ends
        // the loop.
        while ((bufferLength = inputStream.read(buffer)) > 0) {
            fileOutput.write(buffer, 0, bufferLength);
            // finalTime is refreshed only after this test, so each test compares the previous
            // chunk's time with the loop start, and the first test sees a slightly negative gap.
            // With downloadTimeout 2800, a chunk arriving 2900 ms in makes the next chunk's test
            // throw, and the .tmp file is left for DeleteTmpFiles.
            if(finalTime-chunkInitialTime>downloadTimeout){
                throw  new SocketTimeoutException();
            }
            finalTime = System.currentTimeMillis();

        }
        //close the output stream when complete //
        fileOutput.close();
        File file2 = new File(_path, filename + this.extension);
        file.renameTo(file2);
        return file2;
    }

    /**
     * Deletes each entry whose text after the last dot is exactly tmp. A name such as .tmp has its
     * dot at index 0, so it gets an empty extension and is kept.
     */
    private void DeleteTmpFiles(String _path) {

        String extension = "";

        Log.d("Files", "Path: " + _path);
        File directory = new File(_path);
        // get all the files from a directory
        File[] fList = directory.listFiles();
        // listFiles returns null when the folder does not exist yet or can't be read, as before
        // the first download creates it.
        if (fList != null) {
            Log.d("Files", "Size: " + fList.length);
            for (int i = 0; i < fList.length; i++) {
                Log.d("Files", "FileName:" + fList[i].getName());


                int dotIndex = fList[i].getName().lastIndexOf('.');
                extension = (dotIndex > 0) ? fList[i].getName().substring(dotIndex + 1) : ""; // extension without glyph
                if (extension.equals("tmp")) {
                    Log.d("delete file", "deleting " + fList[i].getName());
                    fList[i].delete();
                }

            }
        }
    }

    /**
     * When more than two entries exist, it deletes only those whose index exceeds length minus 2,
     * which is just the last one in listing order. For example, with four files i must exceed 2,
     * so only index 3 goes. listFiles promises no order, so which file that is isn't fixed.
     */
    private void DeleteOldFiles(String _path){
        Log.d("Files", "Path: " + _path);
        File directory = new File(_path);
        // get all the files from a directory
        File[] fList = directory.listFiles();
        if (fList != null) {
            Log.d("Files", "Size: " + fList.length);
            if(fList.length>2){
                Log.d("files count", "There are more than 3 files in the folder, Some should be deleted");
                for (int i = 0; i < fList.length; i++) {
                    Log.d("Files", "File " + fList[i].getName());
                    if(i>fList.length-2){
                        Log.d("Files", "Deleting : "+ fList[i].getName());
                        fList[i].delete();}
                }
            }
        }
    }

    /**
     * Uses the same executor-and-Handler pattern as makeDownloadRequest, but runs the cache-only
     * lookup.
     */
    public void TryToRetrieveFileInCache( DownloadCallback<File> callback){
        executor_retrieve = Executors.newSingleThreadScheduledExecutor();
        executor_retrieve.execute(() -> {
            try {
                // look for a file in the cache.
                final Result<File> result = RetrieveFileInCache();
                // callback method.
                notifyResult(result, callback, resultHandler);
            } catch (Exception e) {
                // error condition.
                notifyResult(new Result.Error<File>(e), callback, resultHandler);
            }
        });
        executor_retrieve.shutdown();
    }



    /**
     * Clears .tmp leftovers, then returns the first listed entry, or an Error holding an empty
     * Exception when the folder is empty. Neither the name nor the extension of the returned file
     * is checked.
     */
    private Result<File> RetrieveFileInCache(){
        DeleteTmpFiles(context.getCacheDir().toString() + this.subFolder);
        File f = new File(context.getCacheDir().toString() + this.subFolder);
        File[] files = f.listFiles();
        for(int i = 0; i<files.length; i++){
            Log.d("file to retrieve", files[i].getName());
        }

        if(files.length > 0){
            Log.d("CP file", "retrieve " + files[0].getName());
            return new Result.Success(files[0]);
        } else{
            Log.d("CP file", "no files found, stop trying to retrieve file in cache");
            return  new Result.Error(new Exception());
        }

    }


}
