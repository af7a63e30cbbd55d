package com.renlevo.timelapsevideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app's video folder on the emulated external storage, the screens' start, and a wait for their tasks. */
final class VideoFolder {

    static File folder() {
        File folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.videoFolder));
        folder.mkdirs();
        return folder;
    }

    static File write(String name) throws IOException {
        File file = new File(folder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("video " + name).getBytes("UTF-8"));
        }
        return file;
    }

    /** The tasks run on real threads and post their results to the paused main looper. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts screen as its LAUNCHER entry does, with userId as the "userId" extra when not null. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, String userId) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), screen);
        if (userId != null) {
            intent.putExtra("userId", userId);
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Waits until the grid gets an adapter other than previous, and returns it. */
    static ListAdapter reloaded(Activity activity, ListAdapter previous) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gridView1);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter() != previous);
        return grid.getAdapter();
    }
}
