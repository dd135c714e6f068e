/*
 * Holds the app's in-memory audio cache store and forwards every AudioCacheStore call to it. When
 * the store is null (after onDestroy), those calls fall back to neutral defaults. Downloads, saves
 * and loads are run by starting the FileDownloader, AudioCacheSaver and AudioCacheLoader services
 * with intents. Results come back through three receivers registered in onCreate, which write
 * directly into this class's package-visible state (cache, loadedFile, queuedFile,
 * saving/savingFile, loading/loadingFile). The receivers then call the broadcast helpers here to
 * announce AudioCache events to the rest of the app. Switching files goes through queueLoad: the
 * current cache is saved first, and the saver receiver loads the queued file afterwards.
 */
package com.weltero.niska2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();

    /**
     * Name of the file to load once the running save finishes; empty means nothing is queued.
     */
    String queuedFile = "";
    /**
     * File the current cache came from. onDestroy saves the cache back to this name, and queueLoad
     * compares new requests against it.
     */
    String loadedFile = "";
    boolean saving;
    /**
     * Name of the save in flight. saveCache refuses a second request for the same name, and the
     * saver receiver ignores results for any other name. It stays null until onCreate sets it to
     * an empty string.
     */
    String savingFile;
    boolean loading;
    /**
     * Name of the load in flight; it plays the same role for loadCache and the loader receiver as
     * savingFile does for saves.
     */
    String loadingFile;
    /**
     * Replaced wholesale by the loader receiver on a successful load. It is set to null in
     * onDestroy, and that null is what every forwarding method checks.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Set by setListener; the cache itself keeps the ServiceCacheListener attached in onCreate.
     */
    CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    @Override
    public void onCreate() {
        // Swaps in a fresh map if the field is null or holds the shared EMPTY instance, so the
        // listener below is never attached to that shared object.
        if (cache==null || cache== AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only if absent, so a second onCreate on the same
        // instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltero.niska2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weltero.niska2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weltero.niska2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weltero.niska2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver!=null) registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weltero.niska2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weltero.niska2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weltero.niska2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver!=null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset together with registering its receiver, so results and
                // state start out in step.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.weltero.niska2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weltero.niska2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weltero.niska2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver!=null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later, the receiver is registered as not exported, so
     * broadcasts from other apps do not reach it. Earlier versions have no such flag parameter and
     * use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; the START and SET_ITEM branches perform no work here.
        final String action = intent.getAction();
        if (action.equals("com.weltero.niska2019.AudioCache.action.START")) {
        } else if (action.equals("com.weltero.niska2019.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
            // A missing or empty filename falls back to the fixed default cache file name; the
            // LOAD_CACHE branch below does the same.
            if (filename == null || filename.length() == 0) filename = "com.weltero.niska2019_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.weltero.niska2019.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.weltero.niska2019.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.weltero.niska2019_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.weltero.niska2019.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.weltero.niska2019.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.weltero.niska2019.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.weltero.niska2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.weltero.niska2019.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        } else if (action.equals("com.weltero.niska2019.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.weltero.niska2019.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is created for each bind call.
        return new LocalBinder(this);
    }

    /**
     * Tears down in a fixed order. First, the receivers are unregistered and their state reset.
     * Second, the cache is saved to loadedFile; that save passes saveCache's duplicate check
     * because savingFile was just cleared, and it does nothing if loadedFile is empty. Third, the
     * cache is detached. Because the saver receiver is already gone, this final save's result is
     * not handled here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        saveCache(loadedFile);
        // After cache becomes null, every forwarding method below returns its default value or
        // does nothing.
        if (cache!=null) cache.setListener(null);
        cache = null;
    }

    @Override
    public final CacheItem getItem(String from_uri) {
        // This and the following store methods share one rule: forward to cache when present.
        // Otherwise the getters return CacheItem.empty(), "", false or CacheStatus.NONE, and the
        // setters do nothing.
        if (cache !=null) return cache.getItem(from_uri);
        else return CacheItem.empty();
    }

    @Override
    public final String getItemName(String from_uri) {
        if (cache !=null) return cache.getItemName(from_uri);
        else return "";
    }

    @Override
    public final String getItemPath(String from_uri) {
        if (cache !=null) return cache.getItemPath(from_uri);
        else return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cache!=null) return cache.getCacheDirectory();
        else return "";
    }

    @Override
    public final boolean containsItem(String from_uri) {
        if (cache !=null) return cache.containsItem(from_uri);
        else return false;
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The listener is not forwarded to cache; it is only stored on the service.
        this.listener = listener;
    }

    @Override
    public final String generateItemPath(String full_uri) {
        if (cache !=null) return cache.generateItemPath(full_uri);
        else return "";
    }

    @Override
    public final void setItemPath(String from_uri, String path) {
        if (cache!=null) cache.setItemPath(from_uri, path);
    }

    @Override
    public final void setItemStatusAt(final String from_uri, final int time, final CacheStatus status) {
        if (cache!=null) cache.setItemStatusAt(from_uri, time, status);
    }

    @Override
    public final void setItemStatus(String from_uri, CacheStatus status) {
        if (cache!=null) cache.setItemStatus(from_uri, status);
    }

    @Override
    public final boolean isCached(String from_uri) {
        if (cache!=null) return cache.isCached(from_uri);
        else return false;
    }

    @Override
    public final CacheStatus getItemStatus(String from_uri) {
        if (cache!=null) return cache.getItemStatus(from_uri);
        else return CacheStatus.NONE;
    }

    @Override
    public final void setItemFlag(String from_uri, boolean flag) {
        if (cache!=null) cache.setItemFlag(from_uri, flag);
    }

    @Override
    public final void setItemPriority(String from_uri, int priority) {
        if (cache!=null) cache.setItemPriority(from_uri, priority);
    }

    /**
     * Starts an asynchronous save of the whole cache under the given name. The guard skips empty
     * names, a null cache, and a repeat of the save already running under the same name. A save
     * under a different name is not blocked. The cast requires cache to be an AudioCacheMap.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.weltero.niska2019.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.weltero.niska2019.extra.FILENAME", filename);
            // State is set before startService, so a result broadcast can already match savingFile
            // when it arrives.
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * Package-visible so the saver receiver can start the queued load. It does not check whether a
     * save is running; the save-then-load ordering is kept by queueLoad.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.weltero.niska2019.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            // Starting the queued file consumes the queue entry.
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * Chooses among three cases. Example: with loadedFile "", queueLoad("b.dat") loads at once.
     * With loadedFile "a.dat", the same call queues "b.dat" and saves "a.dat", and the saver
     * receiver loads "b.dat" afterwards. If "a.dat" is already being saved, saveCache declines,
     * but that running save's completion still loads the queued file. Asking for "a.dat" itself
     * just drops any queued file.
     */
    public final void queueLoad(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (loadedFile==null || loadedFile.length()==0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFile)){
                // Save the current cache first; the queued file is loaded once saving has finished.
                queuedFile = filename;
                saveCache(loadedFile);
            } else {
                queuedFile = "";
            }
        }
    }

    /**
     * Returns true if the file was already usable or a download was started, and false for a null
     * cache, an empty URI or no network.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay) {
        if (cache!=null && from_uri!=null && from_uri.length()>0) {
            // Shortcut without the network: the item is cached, its file is still on disk and
            // overwrite is false. In that case the item is marked READY, ALREADY_IN_CACHE is
            // broadcast and the method returns. If the recorded file is gone, control falls
            // through and downloads it again.
            if (!overwrite && cache.isCached(from_uri)) {
                final String path = cache.getItemPath(from_uri);
                if ((new File(path)).exists()) {
                    cache.setItemStatus(from_uri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.weltero.niska2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.weltero.niska2019.extra.FROM_URI", from_uri);
                    intent.putExtra("com.weltero.niska2019.extra.TO_PATH", path);
                    intent.putExtra("com.weltero.niska2019.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkChecker.isConnected()) {
                // The item is marked QUEUED before the downloader starts. The downloader receiver
                // later moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setItemStatus(from_uri, CacheStatus.QUEUED);
                (new File(cache.getCacheDirectory())).mkdirs();
                // A fresh path is generated and stored for the item, and the stored value is then
                // read back for the TO_PATH extra.
                String path = cache.generateItemPath(from_uri);
                cache.setItemPath(from_uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.weltero.niska2019.extra.FROM_URI", from_uri);
                intent.putExtra("com.weltero.niska2019.extra.TO_PATH", cache.getItemPath(from_uri));
                intent.putExtra("com.weltero.niska2019.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.weltero.niska2019.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.weltero.niska2019.extra.OVERWRITE", false);
                // The downloader is told to reject text/html responses.
                ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                unacceptable_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.weltero.niska2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item gets a cancel request; any other status leaves the item unchanged.
     * If the downloader replies with its CANCELLED broadcast, the downloader receiver sets the
     * item to CANCELLED.
     */
    public final void cancelDownload(String from_uri) {
        if (cache!=null && from_uri!=null && from_uri.length()>0) {
            CacheStatus status = cache.getItemStatus(from_uri);
            if (status==CacheStatus.QUEUED) {
                // Queued items are left as they are.
            } else if (status==CacheStatus.DOWNLOADING) {
                // Ask FileDownloader service to cancel the download.
                Intent intent = new Intent("com.weltero.niska2019.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                intent.putExtra("com.weltero.niska2019.extra.FROM_URI", from_uri);
                startService(intent);
            }
        }
    }

    /**
     * Runs only for a cached item, and only while the network is connected. When the file exists,
     * the existence check and follow-up run asynchronously through FileExistsTask and
     * FileExistsCallback. When it is already missing, the item is reset right away: flag cleared
     * and status READY. Returns true once the guard passes, including when the stored path is
     * empty, and false otherwise.
     */
    public final boolean deleteItem(String from_uri) {
        if (cache!=null && from_uri!=null && from_uri.length()>0 && NetworkChecker.isConnected() && cache.isCached(from_uri)) {
            String path = cache.getItemPath(from_uri);
            if (path != null && path.length()>0) {
                File file = new File(path);
                if (file.exists()) {
                    FileExistsTask task = new FileExistsTask(new FileExistsCallback(this, from_uri, path));
                    task.execute(path);
                } else {
                    cache.setItemFlag(from_uri, false);
                    cache.setItemStatus(from_uri, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastDownloaded(String from_uri, String to_path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.FROM_URI", from_uri);
        intent.putExtra("com.weltero.niska2019.extra.TO_PATH", to_path);
        intent.putExtra("com.weltero.niska2019.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Reports an error with both the message and the FILE extra that names the failed item.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.weltero.niska2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is always present, as an empty string, so receivers can read it the same way for
        // every error broadcast.
        intent.putExtra("com.weltero.niska2019.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        // The FROM_URI extra carries the file parameter, and TO_PATH carries the local path.
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.FROM_URI", file);
        intent.putExtra("com.weltero.niska2019.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weltero.niska2019.extra.FROM_URI", from_uri);
        intent.putExtra("com.weltero.niska2019.extra.TO_PATH", to_path);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String from_uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.weltero.niska2019.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, so status must be non-null.
        intent.putExtra("com.weltero.niska2019.extra.STATUS", status.name());
        intent.putExtra("com.weltero.niska2019.extra.FILE", from_uri);
        sendBroadcast(intent);
    }

}
