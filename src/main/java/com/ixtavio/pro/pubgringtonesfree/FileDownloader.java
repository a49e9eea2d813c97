/*
 * Downloads one file per queued intent on the service's worker thread and reports each stage as a
 * local broadcast. Every broadcast copies the request's extras and adds FROM_URI, so receivers can
 * match it to their request. onHandleIntent reads the request, and downloadFile holds a Wi-Fi lock
 * while Downloader.download streams data through a ProgressReporter. A CANCEL action arrives on
 * the main thread in onStartCommand. It sets the volatile flags on the service and on the current
 * reporter, and the reporter then returns true to Downloader from onProgress.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /* Prefix of the broadcast actions and intent extras */
    private static final String PACKAGE_NAME = "com.ixtavio.pro.pubgringtonesfree";
    /**
     * Assigned in onCreate, so no broadcast can be sent before the service is created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread for the current request and read on the main thread to decide
     * whether a CANCEL targets it.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the current request, where 0 means none was given and disables the age
     * check.
     */
    private volatile long timestamp;
    /**
     * Kept so a cancel or onDestroy can flag the reporter of the download in progress.
     */
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null for missing arguments or after an IOException, which also
     * sends ERROR. With overwrite false, an existing file is returned without downloading and
     * without a DOWNLOADING broadcast.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        // For a directory target, the file name is guessed from fromUri and the file goes inside
        // that directory.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, filename);
            }
        }

        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // A lock that cannot be acquired is only logged, and the download still runs
                    // without it.
                    uoe.printStackTrace();
                }
            }

            final String path = file.getAbsolutePath();

            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                downloadingIntent.putExtras(intent.getExtras());
            }

            downloadingIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", fromUri);
            downloadingIntent.putExtra(PACKAGE_NAME + ".extra.TO_PATH", path);

            broadcastManager.sendBroadcast(downloadingIntent);

            // Each download gets a fresh reporter, so its cancel flag starts false.
            progressListener = new ProgressReporter(fromUri, new Intent(intent));

            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), intent);
        } finally {
            // isHeld guards the case where acquire failed or was never reached.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(PACKAGE_NAME + ".FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }

        errorIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", fromUri);
        errorIntent.putExtra(PACKAGE_NAME + ".extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {

        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }

        cancelledIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Stored in the volatile fields so onStartCommand can compare a later cancel against this
        // request.
        fromUri = intent.getStringExtra(PACKAGE_NAME + ".extra.FROM_URI");
        timestamp = intent.getLongExtra(PACKAGE_NAME + ".extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra(PACKAGE_NAME + ".extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(PACKAGE_NAME + ".extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller says otherwise.
        boolean overwrite = intent.getBooleanExtra(PACKAGE_NAME + ".extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        if (downloaded != null) {

            String path = downloaded.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }

            downloadedIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", fromUri);
            downloadedIntent.putExtra(PACKAGE_NAME + ".extra.TO_PATH", path);

            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(PACKAGE_NAME + ".FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra(PACKAGE_NAME + ".extra.FROM_URI");
                long timestamp = intent.getLongExtra(PACKAGE_NAME + ".extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean timestampValid = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // && binds tighter than ||, so a missing FROM_URI cancels whatever is running,
                // ignoring timestamps. An empty FROM_URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)) && timestampValid) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(this.fromUri, intent);
                    // Stopping the service runs onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adapts Downloader callbacks into PROGRESS broadcasts and carries the cancel flag that the
     * service sets from outside.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {

        private String fromUri;
        private Intent intent;
        boolean cancelled;
        /**
         * Stays 0 until Downloader calls setTotalBytes, and a 0 total is sent in progress
         * broadcasts as it stands.
         */
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int bufferSize() {
            // Gives 5% of the total, but never less than 2 MiB (2,097,152). For 100,000,000 bytes
            // this is 5,000,000. For 10,000,000 bytes, 500,000 is raised to 2,097,152. An unknown
            // total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {

            // After a cancel, no further progress is broadcast.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, bytes, totalBytes, intent);
            }

            // Returns true once cancelled, telling Downloader to stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {

            Intent progressIntent = new Intent();
            progressIntent.setAction(PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                progressIntent.putExtras(intent.getExtras());
            }

            progressIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", fromUri);
            progressIntent.putExtra(PACKAGE_NAME + ".extra.PROGRESS_BYTES", progressBytes);
            progressIntent.putExtra(PACKAGE_NAME + ".extra.TOTAL_BYTES", totalBytes);

            broadcastManager.sendBroadcast(progressIntent);
        }
    }
}
