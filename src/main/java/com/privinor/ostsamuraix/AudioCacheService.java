/*
 * Keeps a map from remote audio URIs to local cache entries and runs downloading, deleting, saving
 * and loading of that map through other services and broadcasts. The AudioCache methods forward to
 * the inner cache and guard against null. Downloads go to FileDownloader, saves to AudioCacheSaver
 * and loads to AudioCacheLoader, each started by an intent. Their result broadcasts come back to
 * three inner receivers registered in onCreate, which update the cache and rebroadcast under
 * AudioCache actions. Save and load each run one at a time per file name, and a load asked for
 * during a save waits in pendingFileName until the save ends.
 */
package com.privinor.ostsamuraix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.privinor.ostsamuraix.CacheItem.State;

import java.io.File;
import java.util.ArrayList;

/**
 * Callers that bind through the returned binder and callers that send start intents both act on
 * the same cache field, so either path sees the other's changes.
 */
public class AudioCacheService extends Service implements AudioCache
{
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each flag is true from the moment its helper service is started until a SAVED/LOADED,
     * CANCELLED or ERROR broadcast names the same file; onCreate and onDestroy reset both.
     */
    private boolean saving, loading;
    private CacheListener listener;
    /**
     * Name of the file being saved; a result broadcast with any other name is ignored, and a
     * second save request for this same name while it runs is dropped.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Set only when a load finishes, and onDestroy saves the cache back to it; it starts empty, so
     * nothing is saved on destroy unless a load finished first.
     */
    String fileName = "";
    /**
     * Load requested while a save was running; the empty string means none is waiting.
     */
    String pendingFileName = "";
    /**
     * Starts as an empty map, is replaced by the loader's map on LOADED and becomes null in
     * onDestroy; every forwarding method checks for null so calls after destroy return defaults
     * instead of throwing.
     */
    AudioCache cache = new AudioCacheMap();

    @Override
    public final CacheItem getItem(String fromUri)
    {
        CacheItem item;

        // After onDestroy, callers get CacheItem.empty() here rather than a NullPointerException.
        if (cache != null)
        {
            item = cache.getItem(fromUri);
        }
        else
        {
            item = CacheItem.empty();
        }

        return item;
    }


    @Override
    public final String getCachePath()
    {
        // An empty string stands for no cache directory once the cache is gone.
        String cachePath = "";

        if (cache != null)
        {
            cachePath = cache.getCachePath();
        }

        return cachePath;
    }


    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }


    @Override
    public final void setItemOffset(String fromUri, int offset)
    {
        if (cache != null)
        {
            cache.setItemOffset(fromUri, offset);
        }
    }


    @Override
    public final void setStateAt(String fromUri, int position, State status)
    {
        if (cache != null)
        {
            cache.setStateAt(fromUri, position, status);
        }
    }


    @Override
    public final void setState(String fromUri, State status)
    {
        if (cache != null)
        {
            cache.setState(fromUri, status);
        }
    }


    @Override
    public final void setPath(String fromUri, String filePath)
    {
        if (cache != null)
        {
            cache.setPath(fromUri, filePath);
        }
    }


    @Override
    public final void setCompleted(String fromUri, boolean completed)
    {
        if (cache != null)
        {
            cache.setCompleted(fromUri, completed);
        }
    }


    public final boolean download(String fromUri, boolean overwrite, boolean play)
    {
        // A null or empty URI, or no cache, returns false with no state change and no broadcast.
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // With overwrite false and an entry marked cached, e.g. fromUri "u" with path "/c/u",
            // the stored file is reused if it is still on disk.
            if (!overwrite && cache.isCached(fromUri))
            {
                String path = cache.getPath(fromUri);

                // If the file was removed from disk, this check fails and the code falls through
                // to a fresh download, the same as for an uncached URI.
                if (new File(path).exists())
                {
                    cache.setState(fromUri, State.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.privinor.ostsamuraix.extra.FROM_URI", fromUri);
                    intent.putExtra("com.privinor.ostsamuraix.extra.TO_PATH", path);
                    intent.putExtra("com.privinor.ostsamuraix.extra.AUTOPLAY", play);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // Not cached, overwriting, or the cached file is missing: download it
            if (ConnectionChecker.isConnected())
            {
                // QUEUED is set before the downloader starts; FileDownloaderReceiver later moves
                // it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. When offline none of this
                // runs and the method returns false.
                cache.setState(fromUri, State.QUEUED);

                // mkdirs returns false when the directory already exists, so its result is not
                // useful here; a real failure shows up later as a downloader error.
                File cacheDir = new File(cache.getCachePath());
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
                // The new path is stored before the intent is built so that getPath below returns
                // it and the downloader writes to the place the cache will later read.
                String path = cache.createPath(fromUri);
                cache.setPath(fromUri, path);

                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.privinor.ostsamuraix.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.privinor.ostsamuraix.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.privinor.ostsamuraix.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.privinor.ostsamuraix.extra.AUTOPLAY", play);
                downloadIntent.putExtra("com.privinor.ostsamuraix.extra.OVERWRITE", false);

                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");

                downloadIntent.putStringArrayListExtra("com.privinor.ostsamuraix.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                startService(downloadIntent);

                // True means a download was requested, not that it finished; completion arrives as
                // a DOWNLOADED broadcast.
                return true;
            }
        }

        return false;
    }


    /**
     * Carries an empty FILE extra and no message; used when a saver, loader or downloader error
     * gives no detail.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.FILE", "");
        sendBroadcast(intent);
    }


    @Override
    public final boolean contains(String fromUri)
    {
        // False after onDestroy, since cache is then null.
        return cache != null && cache.contains(fromUri);
    }


    @Override
    public final boolean isCached(String fromUri)
    {
        return (cache != null && cache.isCached(fromUri));
    }


    @Override
    public final State getState(String fromUri)
    {
        State state = State.NONE;

        if (cache != null)
        {
            state = cache.getState(fromUri);
        }

        return state;
    }


    @Override
    public final String getPath(String fromUri)
    {
        String path = "";

        if (cache != null)
        {
            path = cache.getPath(fromUri);
        }

        return path;
    }


    @Override
    public final String getTempPath(String fromUri)
    {
        String path = "";

        if (cache != null)
        {
            path = cache.getTempPath(fromUri);
        }

        return path;
    }


    @Override
    public final String createPath(String fromUri)
    {
        String path = "";

        if (cache != null)
        {
            path = cache.createPath(fromUri);
        }

        return path;
    }


    /**
     * The state travels as its enum name() string, for example "DOWNLOADED", so a receiver needs
     * State.valueOf to turn it back into a State.
     */
    final void broadcastStatus(String fromUri, State newStatus)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.STATUS", newStatus.name());
        intent.putExtra("com.privinor.ostsamuraix.extra.FILE", fromUri);
        sendBroadcast(intent);
    }


    public final boolean deleteItem(final String fromUri)
    {
        // The result tells only whether a delete was started, not whether the file is gone; that
        // arrives later as DELETED or ERROR.
        boolean deleting = false;

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // While offline the method returns false without touching the cache, as download does.
            if (ConnectionChecker.isConnected())
            {
                if (cache.isCached(fromUri))
                {
                    // Set as soon as the entry is cached, so true is also returned when the path
                    // is empty or the file is already missing.
                    deleting = true;
                    final String path = cache.getPath(fromUri);

                    if (path != null && path.length() > 0)
                    {
                        final File file = new File(path);

                        if (file.exists())
                        {
                            // The deleter runs its work apart from this call, so the cache is
                            // changed only in the callback, after deleteItem has returned.
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                            {
                                @Override
                                public void onDeleted(boolean result)
                                {
                                    if (result)
                                    {
                                        // On success the entry stays in the map but is marked not
                                        // completed and READY, then listeners get DELETED with the
                                        // path.
                                        cache.setCompleted(fromUri, false);
                                        cache.setState(fromUri, State.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        // On failure the entry is left unchanged and the error
                                        // message includes the path.
                                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            deleter.execute(path);
                        }
                        else
                        {
                            // With the file already gone, the entry is reset the same way as on
                            // success but no DELETED broadcast is sent.
                            cache.setCompleted(fromUri, false);
                            cache.setState(fromUri, State.READY);
                        }
                    }
                }
            }
        }

        return deleting;
    }


    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.FROM_URI", fromUri);
        intent.putExtra("com.privinor.ostsamuraix.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }


    final void broadcastError(String file, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.privinor.ostsamuraix.extra.FILE", file);
        sendBroadcast(intent);
    }


    /**
     * Calling saveCache("a.dat") twice before SAVED starts one save, because the second call
     * matches savingFileName; saveCache("b.dat") in between would start another and replace
     * savingFileName, so results for a.dat would then be ignored.
     */
    final void saveCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the cache to be an AudioCacheMap, which it is both from the field
            // initialiser and from the loader.
            saveIntent.putExtra("com.privinor.ostsamuraix.extra.AUDIO_CACHE", ((AudioCacheMap)cache));
            saveIntent.putExtra("com.privinor.ostsamuraix.extra.FILENAME", fileName);

            // The flag is set before the service starts so any loadCache call from here on is
            // deferred instead of racing the save.
            saving = true;
            savingFileName = fileName;
            startService(saveIntent);
        }
    }


    /**
     * Same single-flight guard as saveCache, keyed on loadingFileName. While a save runs, the load
     * is held back as the pending name. The loaded map only replaces cache when the LOADED
     * broadcast arrives.
     */
    final void loadCache(String fileName)
    {
        // With a save of a.dat running, loadCache("b.dat") only records b.dat and returns; only
        // the latest such request is kept, since each call overwrites the name.
        if (fileName != null && fileName.length() > 0 && cache != null && saving)
        {
            pendingFileName = fileName;
        }
        else if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.privinor.ostsamuraix.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;
            startService(loadIntent);

            // A load just started for the waiting name clears it so it is not started a second
            // time.
            if (fileName.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }


    /**
     * Sent for both saver and loader cancellations, carrying only the file name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }


    /**
     * Turns AudioCacheSaver results into AudioCache broadcasts and ends the current save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.privinor.ostsamuraix.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");

                // Results for a file other than the current save are stale and dropped.
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastSaved(fileName);
                    // saving is cleared before the deferred load runs, otherwise loadCache would
                    // just store the name again as pending.
                    saving = false;
                    savingFileName = "";

                    // A load requested during the save starts now, whether the save succeeded, was
                    // cancelled or failed.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.privinor.ostsamuraix.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.privinor.ostsamuraix.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Saver errors are passed on without a message or file name.
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Turns AudioCacheLoader results into AudioCache broadcasts and, on success, swaps in the
     * loaded map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.privinor.ostsamuraix.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // Recorded so that onDestroy saves the cache back to the file it came from.
                    AudioCacheService.this.fileName = fileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.ostsamuraix.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }

                    // The new map gets the same forwarding listener onCreate set, so its state
                    // changes are again broadcast as STATUS_CHANGE and passed to listener.
                    cache.setListener(new CacheListener()
                    {
                        @Override
                        public void onStateChanged(String fromUri, State newStatus)
                        {
                            broadcastStatus(fromUri, newStatus);

                            if (listener != null)
                            {
                                listener.onStateChanged(fromUri, newStatus);
                            }
                        }
                    });

                    // loading is cleared only after the swap and broadcast, so a repeat load of
                    // the same name during this handling is still dropped.
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.privinor.ostsamuraix.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.privinor.ostsamuraix.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // Loader errors are passed on without a message; the current cache is kept.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }


    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }


    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }


    /**
     * Follows FileDownloader broadcasts and moves each entry's state along with them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action  = intent.getAction();

            if ("com.privinor.ostsamuraix.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI");

                // URIs no longer in the cache are ignored, such as a URI missing from a map that a
                // later load swapped in.
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.privinor.ostsamuraix.extra.TO_PATH");
                    cache.setState(fromUri, State.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.privinor.ostsamuraix.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    String toPath = intent.getStringExtra("com.privinor.ostsamuraix.extra.TO_PATH");
                    // completed is set before the state so a listener reacting to DOWNLOADED
                    // already sees the entry as completed; the AUTOPLAY value echoes the one given
                    // to download.
                    cache.setCompleted(fromUri, true);
                    cache.setState(fromUri, State.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.privinor.ostsamuraix.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            }
            else if ("com.privinor.ostsamuraix.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    // A cancel only changes the state; any notice to others comes from the state
                    // listener.
                    cache.setState(fromUri, State.CANCELLED);
                }
            }
            else if ("com.privinor.ostsamuraix.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri))
                {
                    // With a message from the downloader it is passed on as is; without one the
                    // detail-free error is sent.
                    cache.setState(fromUri, State.ERROR);
                    String error = intent.getStringExtra("com.privinor.ostsamuraix.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0)
                    {
                        broadcastError(error);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }


    /**
     * Rebroadcasts a download start under the AudioCache action with source and target.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.FROM_URI", fromUri);
        intent.putExtra("com.privinor.ostsamuraix.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }


    /**
     * Rebroadcasts a finished download, including whether the requester asked for playback.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.FROM_URI", fromUri);
        intent.putExtra("com.privinor.ostsamuraix.extra.TO_PATH", toPath);
        intent.putExtra("com.privinor.ostsamuraix.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }


    /**
     * Carries only the message, with no FILE extra, unlike the two-argument form.
     */
    final void broadcastError(String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.privinor.ostsamuraix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostsamuraix.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }


    @Override
    public void onCreate()
    {
        // An existing cache is kept; only a null cache or the shared EMPTY map is replaced with a
        // fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }

        // Every state change the map reports becomes a STATUS_CHANGE broadcast and, when a
        // listener is set, a direct callback.
        cache.setListener(new CacheListener()
        {
            @Override
            public void onStateChanged(String fromUri, State newStatus)
            {
                broadcastStatus(fromUri, newStatus);

                if (listener != null)
                {
                    listener.onStateChanged(fromUri, newStatus);
                }
            }
        });

        // Each receiver is registered only if its field is null, so a receiver is not registered
        // twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.privinor.ostsamuraix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privinor.ostsamuraix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privinor.ostsamuraix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostsamuraix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.privinor.ostsamuraix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privinor.ostsamuraix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostsamuraix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.privinor.ostsamuraix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privinor.ostsamuraix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privinor.ostsamuraix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
        }
    }


    /**
     * From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    public void onDestroy()
    {
        // Receivers are removed first so late results cannot reach a cache about to become null.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is reset before saveCache below, so a save still marked as running
            // for the same name cannot block the final save.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Saves only when a load has set fileName; with an empty name saveCache does nothing.
        saveCache(fileName);

        if (cache != null)
        {
            // The listener is detached so the map no longer calls back into this service after it
            // is gone.
            cache.setListener(null);
        }

        cache = null;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this service, giving the client the same AudioCache
        // methods.
        return new ServiceBinder<>(this);
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind when a client binds again after all have
        // unbound.
        return true;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start intent names one action; unknown actions fall through to the return without
        // effect.
        String action = intent.getAction();

        if (action.equals("com.privinor.ostsamuraix.AudioCache.action.START"))
        {
            // Starting the service needs no further work
        }
        else if (action.equals("com.privinor.ostsamuraix.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");

            // A missing or empty name falls back to the default cache file, the same one
            // LOAD_CACHE uses.
            if (fileName == null || fileName.length() == 0)
            {
                fileName = "com.privinor.ostsamuraix_cache.dat";
            }

            saveCache(fileName);
        }
        else if (action.equals("com.privinor.ostsamuraix.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.privinor.ostsamuraix.extra.FILENAME");

            if (fileName == null || fileName.length() == 0)
            {
                // Using the same default as SAVE_CACHE means a save and a load without names act
                // on the same file.
                fileName = "com.privinor.ostsamuraix_cache.dat";
            }

            loadCache(fileName);
        }
        else if (action.equals("com.privinor.ostsamuraix.AudioCache.action.SET_ITEM"))
        {
            // Items are not set through this action
        }
        else if (action.equals("com.privinor.ostsamuraix.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI");
            // Both flags default to false, so a bare DOWNLOAD reuses a cached file and does not
            // ask for playback.
            boolean overwrite = intent.getBooleanExtra("com.privinor.ostsamuraix.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.privinor.ostsamuraix.extra.AUTOPLAY", false);

            download(fromUri, overwrite, autoPlay);
        }
        else if (action.equals("com.privinor.ostsamuraix.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.privinor.ostsamuraix.extra.FROM_URI");
            // Any result of the delete comes back only through broadcasts.
            deleteItem(fromUri);
        }

        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }
}
