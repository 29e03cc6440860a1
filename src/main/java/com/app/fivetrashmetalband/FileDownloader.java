/*
 * Runs a started service that queues each download request on one background thread and reports
 * its progress through local broadcasts. onStartCommand either wraps the intent in a Download,
 * adds it to the shared downloads list and submits it, or, for the CANCEL action, flags every
 * listed Download whose request matches. Each Download streams into a .part file, renames it onto
 * the target and broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Finally
 * it leaves the list and calls stopSelf with its own start id.
 */
package com.app.fivetrashmetalband;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time in the order asked. The file stands at
 * TO_PATH only once it is complete. CANCEL, taken on the main thread, stops the download of
 * FROM_URI asked for up to TIMESTAMP, queued or running.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.app.fivetrashmetalband.extra.";
    private static final String BROADCAST = "com.app.fivetrashmetalband.FileDownloader.broadcast.";

    /**
     * Copy-on-write because the main thread iterates the list for CANCEL and onDestroy while the
     * executor thread removes finished downloads.
     */
    private final List<Download> downloads = new CopyOnWriteArrayList<>();
    private ExecutorService executor;

    private final class Download implements Runnable {
        final Intent request;
        final int startId;
        final String uri;
        final String toPath;
        /**
         * Volatile because it is written on the main thread and polled by the executor thread
         * between reads.
         */
        volatile boolean cancelled;

        Download(Intent request, int startId) {
            this.request = request;
            this.startId = startId;
            this.uri = request.getStringExtra(EXTRA + "FROM_URI");
            this.toPath = request.getStringExtra(EXTRA + "TO_PATH");
        }

        /**
         * A request matches when the URI and cache filename agree (two missing filenames count as
         * equal) and its stamp is no later than the cancel's. A missing stamp defaults to 0 on the
         * request and Long.MAX_VALUE on the cancel, so an unstamped cancel hits every request for
         * that URI. Example: a request stamped 100 is cancelled by a cancel stamped 150 but not by
         * one stamped 50.
         */
        boolean matches(Intent cancel) {
            return uri.equals(cancel.getStringExtra(EXTRA + "FROM_URI"))
                    && TextUtils.equals(request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"),
                            cancel.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"))
                    && request.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancel.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
        }

        Intent broadcast(String name) {
            Intent intent = new Intent(BROADCAST + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Every broadcast carries the URI, target path and cache filename so that receivers
            // can tell which download it concerns.
            intent.putExtra(EXTRA + "FROM_URI", uri);
            intent.putExtra(EXTRA + "TO_PATH", toPath);
            intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            return intent;
        }

        void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        @Override
        public void run() {
            File target = new File(toPath);
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                // If the target exists and OVERWRITE is false, nothing is fetched, and control
                // falls to the DOWNLOADED branch without a DOWNLOADING broadcast. A download
                // cancelled before it starts falls to the CANCELLED branch.
                if (!cancelled && (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists())) {
                    send(broadcast("DOWNLOADING"));
                    connection = (HttpURLConnection) new URL(uri).openConnection();
                    String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                    if (accept != null) {
                        connection.setRequestProperty("Accept", accept);
                    }
                    int code = connection.getResponseCode();
                    // Any status outside 200 to 299, such as 404, becomes an IOException and so an
                    // ERROR broadcast.
                    if (code < 200 || code > 299) {
                        throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
                    }
                    String type = connection.getContentType();
                    // Only the media type is compared, so "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg". A missing header compares as an empty string.
                    type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                    ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                    if (unacceptable != null && unacceptable.contains(type)) {
                        throw new IOException(getString(R.string.download_unacceptable_type, type));
                    }
                    copy(connection.getInputStream(), part, connection.getContentLengthLong());
                    // A cancel during the copy skips the rename, so the partial file is deleted
                    // below and the target is left unchanged.
                    if (!cancelled && !part.renameTo(target)) {
                        throw new IOException(getString(R.string.unable_to_write_file, toPath));
                    }
                }
                if (cancelled) {
                    part.delete();
                    send(broadcast("CANCELLED"));
                } else {
                    Intent downloaded = broadcast("DOWNLOADED");
                    downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                    PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                    downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                    send(downloaded);
                }
            } catch (IOException e) {
                part.delete();
                // An exception raised after a cancel is reported as CANCELLED, still carrying its
                // message.
                Intent error = broadcast(cancelled ? "CANCELLED" : "ERROR");
                error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                send(error);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                downloads.remove(this);
                // stopSelf with this start id stops the service only if no later start has
                // arrived, so downloads still queued keep it running.
                stopSelf(startId);
            }
        }

        /**
         * Writes the body to the partial file, telling PROGRESS at every 64 KiB and at the end;
         * stops early once cancelled.
         */
        private void copy(InputStream in, File part, long totalBytes) throws IOException {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
                int count;
                while (!cancelled && (count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With full 8192-byte reads, the eighth read reaches 65536 bytes and sends the
                    // first PROGRESS. Shorter reads only delay each report until the gap reaches
                    // 64 KiB.
                    if (bytes - reported >= 65536) {
                        reported = bytes;
                        sendProgress(bytes, totalBytes);
                    }
                }
            }
            if (!cancelled) {
                // An unknown content length arrives as -1, so the final report uses the byte count
                // as the total, for example 200000 of 200000.
                sendProgress(bytes, totalBytes < 0 ? bytes : totalBytes);
            }
        }

        private void sendProgress(long bytes, long totalBytes) {
            Intent progress = broadcast("PROGRESS");
            progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
            progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
            send(progress);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.app.fivetrashmetalband.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            for (Download download : downloads) {
                if (download.matches(intent)) {
                    download.cancelled = true;
                }
            }
        } else {
            Download download = new Download(intent, startId);
            downloads.add(download);
            executor.execute(download);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads) {
            download.cancelled = true;
        }
        // shutdown does not interrupt anything. Queued downloads still run, see the cancelled flag
        // set above, skip fetching and broadcast CANCELLED.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through start intents.
        return null;
    }
}
