/*
 * Tests the audio cache in two layers. The first is AudioCacheMap's status reports and merge on
 * their own. The second is AudioCacheService with its loader, saver and updater IntentServices,
 * each run by hand from the started-service queue, so that a test controls when files are read and
 * written. Local broadcasts are recorded through listen(), and every service a test builds is
 * destroyed after it.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and extra names start with this prefix; listen() cuts it off so the expected strings
     * stay short.
     */
    static final String P = "com.ixtavio.pro.pubgringtonesfree.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records each local broadcast of these actions as "action extra-value", package prefix cut. */
    static List<String> listen(String extra, String... actions) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // With DEFAULT in the filter, broadcasts carrying that category still match; those with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra is recorded as "null", e.g. "AudioCache.broadcast.SAVED null".
                heard.add(intent.getAction().replace(P, "") + " " + intent.getStringExtra(extra));
            }
        }, filter);
        return heard;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds every controller that service() creates, so destroyServices can destroy each one after
     * the test.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    private AudioCacheService service() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    @After
    public void destroyServices() {
        for (ServiceController<AudioCacheService> service : services) service.destroy();
    }

    /**
     * Takes the next started-service intent and fails the test when it is for a class other than
     * service; an empty queue makes getComponent throw.
     */
    private Intent next(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void onlyAChangedStatusIsReported() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> heard = new ArrayList<>();
        map.statusListener = (uri, status) -> heard.add(uri + " " + status);
        map.setStatus("u", CacheItem.CacheState.QUEUED);
        // Setting the same state again reports nothing, so only two entries are heard.
        map.setStatus("u", CacheItem.CacheState.QUEUED);
        map.setStatus("u", CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADING"), heard);
    }

    @Test
    public void mergeKeepsKeptFilesAndDeletesAReplacedOne() throws Exception {
        // AsyncTasks run inline on the test thread; idle() then runs what they post to the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> deleted = new ArrayList<>();
        // Each callback entry reads "uri file-name success", so a successful delete of old.mp3 for
        // "replaced" records "replaced old.mp3 true".
        AudioCacheMap stored = new AudioCacheMap((from, to, success) -> deleted.add(from + " " + new File(to).getName() + " " + success));
        AudioCacheMap current = new AudioCacheMap(null);
        File dir = new File(stored.getDirectory());
        dir.mkdirs();
        // Only old.mp3 exists on disk; kept.mp3 is a record with no file behind it.
        assertTrue(new File(dir, "old.mp3").createNewFile());
        for (String uri : new String[] {"kept", "replaced"}) {
            stored.setFileName(uri, uri.equals("kept") ? "kept.mp3" : "old.mp3");
            stored.setCached(uri, true);
        }
        // current holds a status-only "kept", a newly cached file for "replaced" and a status for
        // "other", which stored lacks.
        current.setStatus("kept", CacheItem.CacheState.QUEUED);
        current.setFileName("replaced", "new.mp3");
        current.setCached("replaced", true);
        current.setStatus("other", CacheItem.CacheState.PLAYING);
        stored.merge(current);
        idle();
        assertEquals("kept.mp3", stored.getItem("kept").path);
        // stored's "kept" keeps its file name, but its status is NONE rather than current's
        // QUEUED.
        assertEquals(CacheItem.CacheState.NONE, stored.getStatus("kept"));
        assertEquals("new.mp3", stored.getItem("replaced").path);
        assertEquals(CacheItem.CacheState.PLAYING, stored.getStatus("other"));
        assertEquals(Arrays.asList("replaced old.mp3 true"), deleted);
        assertFalse(new File(dir, "old.mp3").exists());
    }

    @Test
    public void theNextServiceLoadsWhatTheSaverWrote() {
        List<String> heard = listen(P + "extra.FILENAME", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
        AudioCacheService first = service();
        // Setting a file name starts AudioCacheLoader, whose intent next() takes and runs here
        // directly.
        first.setCurrentFileName("trip.dat");
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();
        // Once the first load is done, the kept flag and status are set, and SAVE_CACHE starts
        // AudioCacheSaver, which is run the same way.
        first.setKept("u", true);
        first.setStatus("u", CacheItem.CacheState.DOWNLOADED);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
        idle();
        // Removing the controller before destroying it keeps destroyServices from destroying it a
        // second time.
        services.remove(0).destroy();

        AudioCacheService.registerCache("trip.dat", null);
        AudioCacheService second = service();
        // "v" is tracked before the file name is set, so the load of trip.dat has to add to it
        // rather than replace it.
        second.setStatus("v", CacheItem.CacheState.QUEUED);
        second.setCurrentFileName("trip.dat");
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();
        assertTrue(second.isCached("u"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem("u").state);
        assertTrue("tracked before the file name was set", second.isTracked("v"));
        // Only one LOADED is heard, and it comes after SAVED, so the first load, run before
        // anything was saved, sent no LOADED.
        assertEquals(Arrays.asList("AudioCache.broadcast.SAVED trip.dat", "AudioCache.broadcast.LOADED trip.dat"), heard);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        List<String> heard = listen(P + "extra.TO_PATH", P + "AudioCache.broadcast.DOWNLOADED");
        AudioCacheService service = service();
        service.setCurrentFileName("current.dat");
        // The loader's intent is taken off the queue but not run.
        next(AudioCacheLoader.class);
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED");
        // The download names elsewhere.dat, not current.dat, so the service starts
        // AudioCacheUpdater for that file.
        downloaded.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "elsewhere.dat");
        downloaded.putExtra(P + "extra.FROM_URI", "http://host/t.mp3");
        downloaded.putExtra(P + "extra.TO_PATH", "/cache/1_t.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        idle();
        Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(next(AudioCacheUpdater.class));
        idle();
        // getFileStreamPath places elsewhere.dat in the app's files directory; the record keeps
        // only the file name of TO_PATH.
        AudioCacheMap stored = AudioCacheMap.load(app.getFileStreamPath("elsewhere.dat"));
        assertTrue(stored.isCached("http://host/t.mp3"));
        assertEquals("1_t.mp3", stored.getItem("http://host/t.mp3").path);
        // The service's own map, for current.dat, never learns of the download.
        assertFalse(service.isTracked("http://host/t.mp3"));
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADED /cache/1_t.mp3"), heard);
    }
}
