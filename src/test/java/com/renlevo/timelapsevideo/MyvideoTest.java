/*
 * Takes Myvideo through its whole cycle with two files: both rows are listed, the top one plays,
 * and each is deleted through the confirm dialog. At the end the grid is empty and the "No Create
 * Timelapse..." toast shows. It reuses MyLapseTest's row and dialog helpers, so both screens must
 * agree with them.
 */
package com.renlevo.timelapsevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyvideoTest {

    @Test
    public void gridLoadsPlaysAndDeletesUntilEmpty() throws Exception {
        File first = VideoFolder.write("first.mp4");
        File second = VideoFolder.write("second.mp4");
        Myvideo activity = VideoFolder.launch(Myvideo.class, null).get();
        ListAdapter adapter = VideoFolder.reloaded(activity, null);
        assertEquals(2, adapter.getCount());
        // The top file is read from the screen's list, because its order follows the folder
        // listing.
        File top = new File(activity.list.get(0).get("name").toString());

        MyLapseTest.assertRowPlays(activity, adapter, top);

        adapter.getView(0, null, null).findViewById(R.id.delete).performClick();
        MyLapseTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Until the reload lands, the grid may still lay out both rows.
        adapter.getView(1, null, null);
        // Passing the old adapter makes reloaded wait for the new adapter that follows the delete.
        adapter = VideoFolder.reloaded(activity, adapter);
        assertFalse(top.exists());
        assertEquals(1, adapter.getCount());

        adapter.getView(0, null, null).findViewById(R.id.delete).performClick();
        MyLapseTest.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // No new adapter is awaited after the last delete. Both files must be gone, the grid empty
        // and the toast showing as soon as the dialog's work has run.
        assertFalse(first.exists() || second.exists());
        assertEquals(0, ((GridView) activity.findViewById(R.id.gridView1)).getCount());
        assertEquals("No Create Timelapse...", ShadowToast.getTextOfLatestToast());
    }
}
