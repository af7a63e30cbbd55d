/*
 * Checks MyLapse's grid against files written into the video folder: their order, the toast for an
 * empty folder, play, share, and delete behind a confirm dialog. It also checks the orientation
 * after a configuration change. Each test launches with no user id and uses VideoFolder.reloaded
 * to wait for the adapter that the screen's background work sets. MyvideoTest also calls
 * assertRowPlays and clickLatestDialog, so what they expect binds both screens.
 */
package com.renlevo.timelapsevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyLapseTest {

    @Test
    public void gridListsTheFolderLastNameFirst() throws Exception {
        VideoFolder.write("a.mp4");
        VideoFolder.write("b.mp4");
        VideoFolder.write("c.mp4");
        MyLapse activity = VideoFolder.launch(MyLapse.class, null).get();
        // Passing null means the wait ends on the first adapter set after launch.
        assertEquals(3, VideoFolder.reloaded(activity, null).getCount());
        // The expected order is File.list's order reversed, not alphabetical. If the folder lists
        // a, b, c, the grid must show c, b, a.
        List<String> expected = new ArrayList<>(Arrays.asList(VideoFolder.folder().list()));
        Collections.reverse(expected);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // List entries hold full paths, so only the last part is compared.
            shown.add(new File(activity.list.get(i).get("name").toString()).getName());
        }
        assertEquals(expected, shown);
    }

    @Test
    public void emptyFolderShowsToast() {
        VideoFolder.launch(MyLapse.class, null);
        // This is checked right after setup with no wait, so the empty-folder toast must already
        // be showing when launch returns.
        assertEquals("No Timelapse found..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowClickPlaysAndShareSendsTheFile() throws Exception {
        File video = VideoFolder.write("clip.mp4");
        MyLapse activity = VideoFolder.launch(MyLapse.class, null).get();
        ListAdapter adapter = VideoFolder.reloaded(activity, null);
        assertRowPlays(activity, adapter, video);
        // Upload needs a user id, and none came.
        assertEquals(View.GONE, adapter.getView(0, null, null).findViewById(R.id.upload).getVisibility());

        adapter.getView(0, null, null).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser's EXTRA_INTENT, and the file's URI travels as
        // its EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndReloads() throws Exception {
        File kept = VideoFolder.write("kept.mp4");
        File deleted = VideoFolder.write("deleted.mp4");
        MyLapse activity = VideoFolder.launch(MyLapse.class, null).get();
        ListAdapter adapter = VideoFolder.reloaded(activity, null);
        // Which row holds deleted.mp4 depends on the folder's listing order, so the test looks it
        // up instead of assuming it.
        int row = activity.list.get(0).get("name").equals(deleted.getPath()) ? 0 : 1;
        View delete = adapter.getView(row, null, null).findViewById(R.id.delete);
        delete.performClick();
        // The negative button must leave the file on disk.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(deleted.exists());

        // The same delete view is clicked again, so its listener must still work after a cancelled
        // dialog.
        delete.performClick();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Until the reload lands, the grid may still lay out both rows.
        adapter.getView(1, null, null);
        // Passing the old adapter makes reloaded wait for a new one, so it doesn't return the
        // stale two-row adapter.
        adapter = VideoFolder.reloaded(activity, adapter);
        assertFalse(deleted.exists());
        assertEquals(1, adapter.getCount());
        assertEquals(kept.getPath(), activity.list.get(0).get("name"));
    }

    @Test
    public void configurationChangePinsPortrait() {
        ActivityController<MyLapse> controller = VideoFolder.launch(MyLapse.class, null);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, so the screen must still ask for portrait
        // after the switch to landscape.
        assertEquals(1, controller.get().getRequestedOrientation());
    }

    static void assertRowPlays(Activity activity, ListAdapter adapter, File video) {
        adapter.getView(0, null, null).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(video), play.getData());
        assertEquals("video/*", play.getType());
    }

    /**
     * Checks the confirm message before pressing the button, then idles the main looper so the
     * work the click posted runs.
     */
    static void clickLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
