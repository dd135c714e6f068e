package com.weltero.niska2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;

/**
 * Reads the map saved under FILENAME in the app's files folder on its worker thread, and answers
 * LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME when the file is missing or
 * unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
        Intent reply = new Intent("com.weltero.niska2019.AudioCacheLoader.broadcast.LOADED");
        // The parcel is taken before the try so the finally recycles it on every path, including a
        // file that cannot be opened.
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            byte[] data = in.readAllBytes();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the bytes, so it is set back to 0
            // before the map's item count is read.
            parcel.setDataPosition(0);
            reply.putExtra("com.weltero.niska2019.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (Exception e) {
            // A failed load still sends FILENAME but no AUDIO_CACHE extra; only the action
            // changes.
            reply.setAction("com.weltero.niska2019.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.weltero.niska2019.extra.FILENAME", filename);
        sendBroadcast(reply);
    }

}
