/*
 * Before each test, VideoServer starts on a fresh temporary storage folder, and it stops after the
 * test. An upload counts only if the sent bytes land under storage/<user>/videos and the screen's
 * SQLite record holds the expected status. The list test checks what MyLapse keeps in listPublic
 * after the server's reply.
 */
package com.renlevo.timelapsevideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.ListAdapter;

import com.renlevo.timelapsevideo.database.Data;
import com.renlevo.timelapsevideo.database.MySQLiteHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import server.VideoServer;

/** MyLapse's upload and server list against the server stand-in (stubs/server), started here. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private File storage;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        this.storage = Files.createTempDirectory("server").toFile();
        // Port 8086 is the one the app's server addresses use, and HttpServer.create throws if
        // another process holds it.
        this.server = VideoServer.start(8086, this.storage);
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    @Test
    public void uploadSendsTheRowsFileAndTogglesItsStatus() throws Exception {
        File video = VideoFolder.write("clip.mp4");
        // The device's decoder gives the duration: here, the host's part.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(12500, 0));
        MyLapse activity = VideoFolder.launch(MyLapse.class, "u1").get();
        // The same file is uploaded twice. Its record must read "1" after the first upload and "0"
        // after the second, and the stored copy must match byte for byte each time.
        for (String status : new String[]{"1", "0"}) {
            assertEquals("Video uploaded successfully.", upload(activity));
            assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(this.storage, "u1/videos/clip.mp4").toPath()));
            // A fresh helper reads the table, and the first row must be the record for clip.mp4.
            Data record = new MySQLiteHelper(activity).getAllData().get(0);
            assertEquals("clip.mp4", record.getFilename());
            assertEquals(status, record.getStatus());
        }
        // With no server to answer, the failure is reported and the dialog closes.
        this.server.stop(0);
        // With the server stopped, the failure toast reads the text "null", and the progress
        // dialog must be closed.
        assertEquals("null", upload(activity));
        assertFalse(MyLapse.pd.isShowing());
    }

    @Test
    public void uploadOfAFileTheDeviceCannotPlayStillSendsIt() throws Exception {
        // No MediaInfo is registered for this file, so the shadow player can't give a duration,
        // and the upload must still go through.
        VideoFolder.write("broken.mp4");
        MyLapse activity = VideoFolder.launch(MyLapse.class, "u1").get();
        assertEquals("Video uploaded successfully.", upload(activity));
        assertTrue(new File(this.storage, "u1/videos/broken.mp4").exists());
    }

    private static String upload(MyLapse activity) throws Exception {
        // With null as the previous adapter, this returns the current adapter as soon as one is
        // set, so repeated calls on one activity don't wait for a reload.
        ListAdapter adapter = VideoFolder.reloaded(activity, null);
        // Clearing the toasts makes the wait end only on the toast this click produces.
        ShadowToast.reset();
        adapter.getView(0, null, null).findViewById(R.id.upload).performClick();
        VideoFolder.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void serverListFillsListPublicWithBareNames() throws Exception {
        VideoFolder.write("local.mp4");
        // The server lists this as uploads/u2/videos/remote.mp4, and listPublic must hold only
        // remote.mp4 under the VideoFile key. The local grid still shows just local.mp4.
        new File(this.storage, "u2/videos").mkdirs();
        new File(this.storage, "u2/videos/remote.mp4").createNewFile();
        MyLapse activity = VideoFolder.launch(MyLapse.class, "u2").get();
        assertEquals(1, VideoFolder.reloaded(activity, null).getCount());
        HashMap<String, String> remote = new HashMap<>();
        remote.put(MyLapse.VideoFile, "remote.mp4");
        assertEquals(1, activity.listPublic.size());
        assertEquals(remote, activity.listPublic.get(0));

        // A user with no folder on the server gets its error reply. listPublic then stays empty
        // and the grid is unchanged.
        MyLapse unknown = VideoFolder.launch(MyLapse.class, "nobody").get();
        assertEquals(1, VideoFolder.reloaded(unknown, null).getCount());
        assertTrue(unknown.listPublic.isEmpty());
    }
}
