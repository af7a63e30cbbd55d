/*
 * Starts the app's screen under Robolectric from system properties and reports what it shows.
 * Files from -Dvideos are copied into the video folder first, so the screen's loader finds them on
 * its first pass. The launcher query turns the screen name into an activity class, and
 * VideoFolder.launch starts it. The test polls until the grid gets an adapter or a toast appears.
 * It then reads the screen's own list for the printout and draws the decor view into a PNG.
 */
package com.renlevo.timelapsevideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here (see README): copies the files of -Dvideos into
 * the video folder, opens -Dscreen (MyLapse or Myvideo) through its LAUNCHER entry, with -DuserId
 * as the "userId" extra when given, prints the grid's files and the latest toast, and writes a
 * screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "MyLapse");
        File folder = VideoFolder.folder();
        // listFiles gives null when the folder is missing or isn't a directory, and then nothing
        // is copied. Files.copy throws if the video folder already holds a file of that name.
        File[] videos = new File(System.getProperty("videos", ".")).listFiles(File::isFile);
        for (File video : videos == null ? new File[0] : videos) {
            Files.copy(video.toPath(), new File(folder, video.getName()).toPath());
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String activityName = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            // The leading "." stops "MyLapse" from matching a class such as XMyLapse. When several
            // entries match, the last one found wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                activityName = info.activityInfo.name;
            }
        }
        if (activityName == null) {
            throw new IllegalArgumentException("no launcher entry for screen " + screen);
        }
        Activity activity = VideoFolder.launch(Class.forName(activityName).asSubclass(Activity.class), System.getProperty("userId")).visible().get();
        GridView grid = activity.findViewById(R.id.gridView1);
        // Either an adapter or a toast ends the wait, so an empty folder, which shows only a
        // toast, still reaches the screenshot. After 20 s waitFor throws an AssertionError.
        VideoFolder.waitFor(() -> grid.getAdapter() != null || ShadowToast.getLatestToast() != null);
        // Any screen that isn't MyLapse is cast to Myvideo, so a name that resolves to another
        // class fails here with a ClassCastException.
        List<HashMap<String, Object>> list = activity instanceof MyLapse ? ((MyLapse) activity).list : ((Myvideo) activity).list;
        // Prints 0 when the wait ended on a toast with no adapter set.
        System.out.println(screen + ": " + (grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()) + " grid item(s)");
        for (HashMap<String, Object> item : list) {
            System.out.println("  " + new File(item.get("name").toString()).getName());
        }
        System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        // Runs the work still posted to the main looper before the view is drawn.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is 0, so the decor view must already have a
        // size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream fails if target
        // doesn't exist there.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
