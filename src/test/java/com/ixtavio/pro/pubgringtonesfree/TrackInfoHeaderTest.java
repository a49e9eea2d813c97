/*
 * For three screens, builds the activity, selects a context menu item and checks the track-info
 * dialog that opens. overrideExecutor makes AsyncTasks run at once on the calling thread, and
 * deliver runs queued work after setup and again after the selection. The dialog is taken as the
 * latest one shown, and its title line, header art and icon must all be shown. For Audio476122 the
 * test also checks its URL section.
 */
package com.ixtavio.pro.pubgringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

/** The screens whose track-info callbacks show a header: the dialog's title line, its icon and its art. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoHeaderTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{"Audio476121"}, new Object[]{"Audio476122"}, new Object[]{"Audio476127"});
    }

    private final String screen;

    public TrackInfoHeaderTest(String screen) {
        this.screen = screen;
    }

    @After
    public void close() throws Exception {
        // Runs after each screen's test so its broadcasts do not reach the next one.
        AppHost.resetBroadcasts();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theTrackInfoDialogShowsTheHeaderAndThisScreensSections() throws Exception {
        AppHost host = new AppHost();
        // With this executor, any task the screen starts finishes before setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen)).setup().get();
        host.deliver();
        // The test expects menu item 2 in group 6 to open the track-info dialog; the numbers are
        // kept as given.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.deliver();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShown is true only if the view and all its ancestors are visible and attached to a
        // window.
        assertTrue(dialog.findViewById(R.id.title_text).isShown());
        assertTrue(dialog.findViewById(R.id.header_art).isShown());
        assertTrue(dialog.findViewById(android.R.id.icon).isShown());
        if (screen.equals("Audio476122")) {
            // Its third section is the track's URL.
            assertEquals(activity.getString(R.string.url), ((TextView) dialog.findViewById(R.id.description_heading)).getText().toString());
            // The expected URL is element 2 of the files array, the same number as the selected
            // item's id.
            assertEquals(activity.getResources().getStringArray(R.array.Audio476122_track_files)[2],
                    ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        }
    }
}
