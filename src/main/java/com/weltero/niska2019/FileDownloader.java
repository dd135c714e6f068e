/*
 * Downloads over HttpURLConnection into a file on the IntentService worker thread and reports each
 * stage by broadcast. Each broadcast carries the source, the target, the autoplay flag and any
 * error text. Cancels arrive on the main thread through onStartCommand and go into a concurrent
 * set, which the copy loop checks after every chunk; that set is where the two threads meet. Any
 * failure or cancel after the target check deletes the file at TO_PATH.
 */
package com.weltero.niska2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH on its worker thread, one download at a time, and answers with
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR; no partial file is kept. The CANCEL action
 * is taken on the main thread, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {

    /**
     * The main thread adds to this set and the worker removes from it, hence the concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is not queued behind the running download: it is recorded, and onStartCommand
        // returns at once.
        if ("com.weltero.niska2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.weltero.niska2019.extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from_uri = intent.getStringExtra("com.weltero.niska2019.extra.FROM_URI");
        final String to_path = intent.getStringExtra("com.weltero.niska2019.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.weltero.niska2019.extra.AUTOPLAY", false);
        // A cancel left over from an earlier download of the same URI does not stop this one.
        cancelled.remove(from_uri);
        File file = new File(to_path);
        // Without OVERWRITE, an existing file is left alone and reported as an error before any
        // request is made.
        if (file.exists() && !intent.getBooleanExtra("com.weltero.niska2019.extra.OVERWRITE", false)) {
            reply("ERROR", from_uri, to_path, autoplay, to_path + " already exists");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from_uri).openConnection();
            String accept = intent.getStringExtra("com.weltero.niska2019.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status other than 200 is an error, including the other 2xx codes.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra("com.weltero.niska2019.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, and the match must be exact:
            // text/html; charset=utf-8 is checked as text/html.
            if (type != null && unacceptable_mime_types != null && unacceptable_mime_types.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // DOWNLOADING goes out only after the status code and the content type have both
            // passed.
            reply("DOWNLOADING", from_uri, to_path, autoplay, null);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel check follows each write, so one chunk may be written after a cancel;
                // remove also clears the entry, so the cancel cannot stop a later download.
                for (int count; !stopped && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    stopped = cancelled.remove(from_uri);
                }
            }
            // The streams are already closed here, so the partial file can be deleted.
            if (stopped) {
                file.delete();
                reply("CANCELLED", from_uri, to_path, autoplay, null);
            } else {
                reply("DOWNLOADED", from_uri, to_path, autoplay, null);
            }
        } catch (IOException e) {
            // With OVERWRITE, an earlier file at TO_PATH is deleted here too, even when the
            // failure came before writing began.
            file.delete();
            reply("ERROR", from_uri, to_path, autoplay, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void reply(String what, String from_uri, String to_path, boolean autoplay, String error_message) {
        Intent intent = new Intent("com.weltero.niska2019.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.FROM_URI", from_uri);
        intent.putExtra("com.weltero.niska2019.extra.TO_PATH", to_path);
        intent.putExtra("com.weltero.niska2019.extra.AUTOPLAY", autoplay);
        // Null for every stage except ERROR.
        intent.putExtra("com.weltero.niska2019.extra.ERROR_MESSAGE", error_message);
        sendBroadcast(intent);
    }

}
