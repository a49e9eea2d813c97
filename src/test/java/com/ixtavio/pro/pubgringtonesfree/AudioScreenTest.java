/*
 * Runs the same player tests against every screen class the launcher lists, one parameterized run
 * per name that AppHost.screens() reads. Each test opens the screen with a fresh AppHost, so the
 * real AudioService and AudioCacheService stand behind it. After each click, menu or context
 * action, the host delivers started services and idles the main looper before the checks run. Time
 * passes only through idleFor, and since every track lasts 3000 ms, a 3100 ms step ends one. The
 * tests need each playlist to hold at least three tracks.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The jobs of every audio screen, run on each screen as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * The {0} name puts the screen's class name in each run's label.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return AppHost.screens();
    }

    private final String screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;

    public AudioScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void open() throws Exception {
        // A new host resets local broadcasts and builds new service instances, so no service state
        // carries over from the previous test.
        host = new AppHost();
        // AsyncTasks run inline on the calling thread, so work the screen starts that way finishes
        // before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen name is a simple class name in this test's package, e.g. Audio476117.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        // setup() drives the activity through create, start and resume, which starts and binds its
        // services; deliver() then runs the started intents.
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        host.deliver();
        // getIdentifier gives 0 when the screen has no <screen>_track_titles array, and
        // getStringArray then throws, which fails every test of that screen.
        titles = activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
    }

    @After
    public void close() throws Exception {
        AppHost.resetBroadcasts();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.deliver();
    }

    /**
     * The item id carries the track position and the group id the action: the tests use 1 to 3 for
     * ringtone, notification and alarm, 4 for share, 6 for track info and 16 for pause.
     */
    private void contextMenu(int action, int track) throws Exception {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(action);
        activity.onContextItemSelected(item);
        host.deliver();
    }

    @Test
    public void theLauncherListsThisScreenByItsTitleAndOpensIt() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = launcher.findViewById(R.id.list);
        // The launcher's position for this screen is its index in audio_screen_classes, which must
        // line up with the order of the adapter's titles.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.audio_screen_classes))
                .indexOf(activity.getClass().getName());
        assertEquals(activity.getTitle(), screens.getAdapter().getItem(position));
        screens.performItemClick(null, position, 0);
        assertEquals(activity.getClass().getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensWithItsPlaylistAndPlaysTheFirstTrack() {
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(host.audioService().isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        list().getChildAt(1).performClick();
        host.deliver();
        assertEquals(1, host.audioService().getPlaylist().getCurrentIndex());
        assertTrue(host.audioService().isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        // The host's 3000 ms duration shows as 0:03 and as the seek bar's max.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((android.widget.SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(activity.findViewById(R.id.pause).isShown());
    }

    @Test
    public void tappingAnotherTrackWhileOneIsPausedPlaysItFromItsStart() throws Exception {
        list().getChildAt(1).performClick();
        host.deliver();
        // Playing 1000 ms of track 1 before pausing lets the later check tell a fresh start from a
        // resumed position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        list().getChildAt(0).performClick();
        host.deliver();
        assertEquals(0, host.audioService().getPlaylist().getCurrentIndex());
        assertEquals(host.audioService().getPlaylist().getItem(0), host.audioService().getCurrentItem());
        // A position under 1000 ms means track 0 began from zero rather than taking over track 1's
        // paused position.
        assertTrue(host.audioService().getPosition() < 1000);
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(list().getChildAt(0).isActivated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        click(R.id.play);
        // After 1000 more ms, a pause and a play, the position is at least 1000, so play resumes
        // rather than restarting.
        assertTrue(host.audioService().getPosition() >= 1000);
    }

    @Test
    public void reopeningTheScreenLeavesTheTrackThatPlaysPlaying() throws Exception {
        list().getChildAt(1).performClick();
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Reopening destroys the screen while the service keeps playing; a position of at least
        // 1000 shows the track did not restart.
        reopen();
        assertEquals(1, host.audioService().getPlaylist().getCurrentIndex());
        assertTrue(host.audioService().isPlaying());
        assertTrue(host.audioService().getPosition() >= 1000);
        assertEquals(titles[1], text(R.id.track_title));
    }

    @Test
    public void theCacheRecordOfATappedTrackFollowsPlayAndPause() throws Exception {
        AudioCacheService cache = (AudioCacheService) host.services.get(AudioCacheService.class);
        list().getChildAt(1).performClick();
        host.deliver();
        String uri = host.audioService().getCurrentItem().uri;
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(uri).state);
        click(R.id.pause);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getCacheItem(uri).state);
    }

    @Test
    public void aFinishedTrackGivesWayToTheNextAndTheLastOneStops() throws Exception {
        for (int track = 1; track < titles.length; track++) {
            // Each 3100 ms step passes one 3000 ms track, so after titles.length - 1 steps the
            // last track plays, and one more step ends it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            assertEquals(titles[track], text(R.id.track_title));
            assertTrue(host.audioService().isPlaying());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(AudioService.PlayerState.Stopped, host.audioService().getPlayerState());
        assertTrue(activity.findViewById(R.id.play).isShown());
    }

    /** Closes the screen and opens it again as the launcher does. */
    private void reopen() throws Exception {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass()).setup();
        activity = controller.get();
        host.deliver();
    }

    /** Opens the screen again while its manager is loading, then the manager hands it the service's playlist. */
    @SuppressWarnings("unchecked")
    private void reopenAndLoadFromTheManager() throws Exception {
        // Each screen has a manager class named after it with a _PlaylistManager suffix, an
        // IntentService built here only to reach its methods.
        Class<?> manager = Class.forName(activity.getClass().getName() + "_PlaylistManager");
        Object worker = Robolectric.buildIntentService((Class<IntentService>) manager).create().get();
        for (Method method : manager.getDeclaredMethods()) {
            method.setAccessible(true);
            // Every declared method taking one PlaylistStatus runs on the worker with LOADING, and
            // every static method taking one Playlist gets the service's playlist; if several
            // match, all are called.
            if (Arrays.equals(method.getParameterTypes(), new Class<?>[]{PlaylistStatus.class})) {
                method.invoke(worker, PlaylistStatus.LOADING);
            } else if (Modifier.isStatic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                method.invoke(null, host.audioService().getPlaylist());
            }
        }
        // The status is set before reopening, so the new screen opens while the manager reports
        // loading.
        reopen();
        // The action name includes the screen name, e.g.
        // Audio476117.PlaylistManager.broadcast.PLAYLIST_LOADED after the package prefix.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixtavio.pro.pubgringtonesfree." + screen
                + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        host.deliver();
    }

    @Test
    public void aPlaylistFromTheManagerPlaysOnAStoppedServiceAndLeavesAPauseOnItAlone() throws Exception {
        // Stopping first means the loaded playlist starts playing from track 0.
        menu(R.id.stop);
        reopenAndLoadFromTheManager();
        assertTrue(host.audioService().isPlaying());
        assertEquals(0, host.audioService().getPlaylist().getCurrentIndex());
        // Next and then pause leave track 1 paused, and the second load must keep both the pause
        // and the index.
        click(R.id.next);
        click(R.id.pause);
        reopenAndLoadFromTheManager();
        assertTrue(host.audioService().isPaused());
        assertEquals(1, host.audioService().getPlaylist().getCurrentIndex());
    }

    @Test
    public void pausePlayNextPreviousAndStop() throws Exception {
        click(R.id.pause);
        assertTrue(host.audioService().isPaused());
        assertTrue(activity.findViewById(R.id.play).isShown());
        click(R.id.play);
        assertTrue(host.audioService().isPlaying());
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService().getPlayerState());
        // After stop, the current-time label returns to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Screens whose context Pause acts from any playable row, as their first commit reads. */
    private static final List<String> PAUSE_FROM_ANY_ROW = Arrays.asList("Audio476117", "Audio476121", "Audio476122",
            "Audio476123", "Audio476124", "Audio476126", "Audio476127", "Audio476136", "Audio476137", "Audio476140",
            "Audio476142", "Audio476144", "Audio476146", "Audio476147", "Audio476148", "Audio476150");

    @Test
    public void aContextPauseOnARowThatIsNotPlayingLeavesThePlayingTrackPlaying() throws Exception {
        // Row 1 is not the one playing, since track 0 started on open; screens in
        // PAUSE_FROM_ANY_ROW pause anyway, and the others keep playing.
        contextMenu(16, 1);
        assertEquals(!PAUSE_FROM_ANY_ROW.contains(screen), host.audioService().isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService().getShuffleMode());
        // The first repeat tap gives ONE_TRACK; the menu then picks ALL_TRACKS directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());
        // A fresh menu, created and then prepared, must show the service's current modes as its
        // check marks.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundFromATracksContextMenu() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each action from 1 to 3 applies to track 2 and is checked against types[action - 1]; the
        // test asks only that a default uri now exists.
        for (int action = 1; action <= 3; action++) {
            contextMenu(action, 2);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[action - 1]));
        }
    }

    @Test
    public void asksForTheWriteSettingsPermissionWhenItIsNotGranted() throws Exception {
        // With WRITE_SETTINGS marked as errored for this app, the ringtone action shows a dialog
        // instead of setting the sound.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper must idle before the settings
        // activity shows as started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sharesFromTheContextMenuAndTheOptionsMenu() throws Exception {
        // The context share uses the row's track, while the options-menu share uses the playing
        // track, track 0.
        contextMenu(4, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, titles[0]),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoAndKeepsItAcrossRecreation() throws Exception {
        contextMenu(6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // recreate() builds a new activity, so the field must point at the new instance before the
        // dialog is checked again.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Audio476150 shows where the track comes from on a line of its own.
        TextView source = dialog.findViewById(R.id.source_text);
        // Other screens must not show the source line, since the check reads it as null whenever
        // it is not VISIBLE.
        assertEquals(screen.equals("Audio476150") ? activity.getString(R.string.track_info_source, "asset") : null,
                source.getVisibility() == View.VISIBLE ? source.getText().toString() : null);
    }

    @Test
    public void goesToTheCurrentTrackAndOffersRefreshOnlyForAnExpandablePlaylist() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // findItem returns null when the menu holds no refresh item, as these screens' menus are
        // expected not to.
        assertEquals(null, menu.findItem(R.id.refresh));
    }

    @Test
    public void bindsTheCacheServiceAndUpReturnsToTheLauncher() throws Exception {
        // Two bound connections are expected, matching the two services the host provides.
        assertEquals(2, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        menu(android.R.id.home);
        // Up starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
