package com.weltero.niska2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE map, in its Parcelable form, under FILENAME in the app's files folder on
 * its worker thread, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.weltero.niska2019.extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        String result = "SAVED";
        // MODE_PRIVATE replaces whatever the file held before.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            // A missing AUDIO_CACHE extra makes this throw NullPointerException, which is caught
            // and answered as ERROR.
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (Exception e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        // The action is either ...AudioCacheSaver.broadcast.SAVED or
        // ...AudioCacheSaver.broadcast.ERROR.
        Intent reply = new Intent("com.weltero.niska2019.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.weltero.niska2019.extra.FILENAME", filename);
        sendBroadcast(reply);
    }

}
