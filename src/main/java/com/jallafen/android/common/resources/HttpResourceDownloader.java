/*
 * Fetches a URL into a file named fileName in the cache directory and reports through a Listener.
 * onStartDownloading runs on the caller's thread before the request goes out; then onReceived
 * (with the file's absolute path) or onErrorReceived is posted to the main thread. A download that
 * fails after the file was opened deletes it.
 */
package com.jallafen.android.common.resources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jallafen.android.common.services.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file (a resource linked from the web pages) into the app's cache directory, which
 * the FileProvider shares, and tells the listener on the main thread.
 */
public class HttpResourceDownloader {

    /**
     * Main looper, so listener callbacks run on the UI thread whichever OkHttp thread finished the
     * call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onStartDownloading();

        void onReceived(String localPath);

        void onErrorReceived(Throwable error);
    }

    public void download(Context context, String url, String fileName, final Listener listener) {
        final File file = new File(context.getCacheDir(), fileName);
        listener.onStartDownloading();

        Request request = new Request.Builder().url(url).get().build();
        // patientClient is built from the API client, so this request also gets its API-TOKEN and
        // other headers, with longer timeouts.
        Api.getInstance().patientClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HttpResourceDownloader.this.error(listener, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The file is opened, and so emptied, before the status is checked. An HTTP error
                // then goes through the catch below, which deletes it.
                try (InputStream input = response.body().byteStream(); OutputStream output = new FileOutputStream(file)) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int count = input.read(buffer); count >= 0; count = input.read(buffer)) {
                        output.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    file.delete();
                    HttpResourceDownloader.this.error(listener, e);
                    return;
                } finally {
                    response.close();
                }
                // Posted only after try-with-resources has closed the file, so the listener sees
                // it complete.
                HttpResourceDownloader.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceived(file.getAbsolutePath());
                    }
                });
            }
        });
    }

    private void error(final Listener listener, final Throwable error) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onErrorReceived(error);
            }
        });
    }
}
