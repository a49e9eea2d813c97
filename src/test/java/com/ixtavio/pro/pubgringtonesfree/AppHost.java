/*
 * Stands in for the system around the app in tests. The constructor builds the real AudioService
 * and AudioCacheService, then makes binds to their intents return those instances' binders.
 * deliver() later drains the started-service queue into the same instances or into fresh
 * IntentService workers. A new host also resets local broadcasts, mounts external storage and
 * gives every media source a 3000 ms duration.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What Android does for the app and Robolectric leaves out: bound services are the app's real
 * ones, and services that the app starts receive their intents.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class; deliver() hands a started intent only to the instance stored under
     * its component's class.
     */
    final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() throws Exception {
        resetBroadcasts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(3000, 0) makes every source last 3000 ms with no preparation delay, which is
        // why screen tests expect 0:03 and a seek bar max of 3000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        // Each intent gets its own binding entry, so a bind with either action receives the binder
        // of the one AudioService.
        for (String action : new String[]{"START", "PLAY"}) {
            Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.audio.action." + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), audioService.onBind(null));
        }
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cacheService);
        Intent intent = new Intent("com.ixtavio.pro.pubgringtonesfree.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), cacheService.onBind(null));
    }

    /**
     * LocalBroadcastManager keeps one instance for the process, which Robolectric shares between
     * tests: each test starts with a new one, as a new process would.
     */
    static void resetBroadcasts() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the support library names this field
        // differently, which fails the host's constructor.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new manager that
        // holds no receivers.
        instance.set(null, null);
    }

    /** Every screen that the launcher lists. */
    static List<Object[]> screens() throws Exception {
        // The path resolves against the working directory, so tests must run from the module
        // directory.
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        Matcher classes = Pattern.compile("<item>com.ixtavio.pro.pubgringtonesfree.(Audio[0-9]+)</item>").matcher(arrays);
        List<Object[]> screens = new ArrayList<>();
        while (classes.find()) {
            // Each match becomes a one-element array, the row shape the parameterized runner
            // expects; order and duplicates follow the file.
            screens.add(new Object[]{classes.group(1)});
        }
        return screens;
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class);
    }

    /** Hands every intent started so far to its service, then runs what they posted. */
    @SuppressWarnings("unchecked")
    void deliver() throws Exception {
        // The queue is read again on every pass, so services started while an intent is handled
        // are delivered in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service != null) {
                service.onStartCommand(intent, 0, 0);
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService worker = Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get();
                // onHandleIntent is protected, so it is reached through reflection on
                // IntentService and runs on the test thread.
                java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
            // Idling after each intent runs what it posted before the next one is handled; the
            // final idle also covers a queue that was already empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
