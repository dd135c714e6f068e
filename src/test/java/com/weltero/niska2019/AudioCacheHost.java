package com.weltero.niska2019;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: plays Android's part for AudioCacheService and no more. It creates the service, hands
 * it each intent of the system property intents ("DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3
 * AUTOPLAY=true; SAVE_CACHE": the action's last word, then extras, ';' between intents), delivers
 * the service intents the app starts (one instance a class) and waits for their work, destroys the
 * service, and prints every AudioCache broadcast with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

    /**
     * AsyncTask work waits here until runAll, so settle decides when it runs.
     */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * One controller per class name, so repeated starts of a service reach the same instance, as
     * Android keeps one running.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;
    /** Loopers from before start(), such as those of earlier tests, which Robolectric has quit. */
    private final Set<Looper> earlierLoopers = new HashSet<>();
    AudioCacheService service;

    @Test
    public void run() {
        start();
        // The default "" splits into one blank line, which is skipped; "DOWNLOAD FROM_URI=x;
        // SAVE_CACHE" gives two intents.
        for (String line : System.getProperty("intents", "").split(";")) {
            if (!line.isBlank()) send(line);
        }
        // The service is stopped before printing, so broadcasts from its save-back on destroy are
        // printed too.
        stop();
        for (Intent broadcast : broadcasts()) {
            String action = broadcast.getAction();
            // Actions and extra keys print as their last word, so ...broadcast.DOWNLOADED prints
            // as DOWNLOADED and ...extra.FILE as FILE. Extras follow the Bundle's order.
            StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
            Bundle extras = broadcast.getExtras();
            for (String key : extras.keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
    }

    /** Every AudioCache broadcast sent so far. */
    List<Intent> broadcasts() {
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Replies from FileDownloader, AudioCacheSaver and AudioCacheLoader use other
            // prefixes, so they are left out.
            if (broadcast.getAction().startsWith("com.weltero.niska2019.AudioCache.broadcast.")) broadcasts.add(broadcast);
        }
        return broadcasts;
    }

    /** The last AudioCache broadcast whose action ends in the word, or null. */
    Intent broadcast(String word) {
        Intent last = null;
        for (Intent broadcast : broadcasts()) {
            // The last match wins. The leading '.' keeps "LOADED" from matching "DOWNLOADED".
            if (broadcast.getAction().endsWith("." + word)) last = broadcast;
        }
        return last;
    }

    /** Creates AudioCacheService; AsyncTasks then run on a worker thread that settle() drives. */
    void start() {
        // The executor is set before any service exists, so every AsyncTask waits for settle.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Loopers are taken before the service is created, so settle idles only loopers made from
        // here on, such as the IntentServices' worker loopers.
        earlierLoopers.addAll(ShadowLooper.getAllLoopers());
        service = (AudioCacheService) controller(AudioCacheService.class.getName()).get();
    }

    /**
     * Hands AudioCacheService an intent given as the action's last word, then NAME=value extras
     * (true and false as booleans), and settles.
     */
    void send(String line) {
        String[] words = line.trim().split("\\s+");
        Intent intent = new Intent("com.weltero.niska2019.AudioCache.action." + words[0]);
        for (int i = 1; i < words.length; i++) {
            String[] extra = words[i].split("=", 2);
            String name = "com.weltero.niska2019.extra." + extra[0];
            // Only exactly "true" or "false" becomes a boolean; "True" stays a string.
            if (extra[1].equals("true") || extra[1].equals("false")) intent.putExtra(name, Boolean.parseBoolean(extra[1]));
            else intent.putExtra(name, extra[1]);
        }
        // The intent is made explicit, because start() finds its controller by component class
        // name.
        start(intent.setClass(service, AudioCacheService.class));
        settle();
    }

    /** Destroys AudioCacheService, then settles, so its save-back runs too. */
    void stop() {
        controller(AudioCacheService.class.getName()).destroy();
        settle();
    }

    private ServiceController<?> controller(String name) {
        return services.computeIfAbsent(name, key -> {
            try {
                // create() runs onCreate once, when a class is first used.
                return Robolectric.buildService(Class.forName(key).asSubclass(android.app.Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void start(Intent intent) {
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers the service intents the app has started, without waiting for their work. */
    int startServices() {
        int count = 0;
        // Each started intent is taken off the list as it is delivered, so it is delivered only
        // once. The count tells settle that work was done.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; count++) {
            start(intent);
        }
        return count;
    }

    /**
     * Runs the main looper, started services, AsyncTasks and the services' worker threads until
     * none of them has anything left to do.
     */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int work;
        do {
            main.idle();
            // A started IntentService only queues its intent on its worker looper; the loop below
            // runs it.
            work = startServices() + asyncTasks.runAll();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !earlierLoopers.contains(looper)) shadowOf(looper).idle();
            }
        } while (work > 0 || !main.isIdle());
    }

}
