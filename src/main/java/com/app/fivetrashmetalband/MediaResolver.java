package com.app.fivetrashmetalband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Resolves a track to the file to play through the audio cache: the cached file, else the file of
 * a download that the cache is asked for. It answers on the main thread, once.
 */
public class MediaResolver extends BroadcastReceiver {
    /** The download failed; the message says why. */
    public static final int ERROR_DOWNLOAD = -1;
    /** The download was cancelled. */
    public static final int ERROR_CANCELLED = -2;
    /** There is no network to download over. */
    public static final int ERROR_NO_NETWORK = -3;

    private static final String CACHE = "com.app.fivetrashmetalband.AudioCache.broadcast.";
    private static final String EXTRA = "com.app.fivetrashmetalband.extra.";

    public interface MediaCallback {
        void onResult(MediaResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final MediaCallback callback;
    private boolean failed;

    private MediaResolver(Context context, AudioItem item, MediaCallback callback) {
        this.context = context;
        this.item = item;
        this.callback = callback;
    }

    static void resolve(Context context, AudioCacheService cache, AudioItem item, MediaCallback callback) {
        String path = cache.getCachedFilePath(item.path);
        if (cache.isCached(item.path) && new File(path).exists()) {
            callback.onResult(new MediaResult(path));
            return;
        }
        MediaResolver resolver = new MediaResolver(context, item, callback);
        IntentFilter filter = new IntentFilter(CACHE + "DOWNLOADED");
        filter.addAction(CACHE + "ALREADY_IN_CACHE");
        filter.addAction(CACHE + "STATUS_CHANGE");
        filter.addAction(CACHE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(resolver, filter);
        if (!cache.downloadFile(item.path)) {
            resolver.answer(null, context.getString(R.string.no_network), ERROR_NO_NETWORK);
        }
    }

    /**
     * Follows the cache's broadcasts for the track. A failed download is told by a STATUS_CHANGE to
     * ERROR for the track, then an ERROR that carries the message.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(CACHE + "ERROR")) {
            if (failed) {
                answer(null, intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), ERROR_DOWNLOAD);
            }
        } else if (action.equals(CACHE + "STATUS_CHANGE")) {
            if (item.path.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                failed = CacheItem.Status.ERROR.name().equals(status);
                if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    answer(null, "", ERROR_CANCELLED);
                }
            }
        } else if (item.path.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            answer(new MediaResult(intent.getStringExtra(EXTRA + "TO_PATH")), null, 0);
        }
    }

    private void answer(MediaResult result, String message, int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(message, code);
        }
    }
}
