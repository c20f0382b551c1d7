/*
 * Test helpers that start MainActivity with AsyncTask work held on a paused executor, so downloads
 * run only when settle flushes them. A reader turns the table back into text lines. A runnable
 * test prints that table and saves a screenshot. launch must come before settle, because settle
 * drains the executor that launch installs.
 */
package com.md.mitjad.pm10;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part: starts MainActivity in Robolectric as Android does, waits for its downloads,
 * prints the table a row a line and writes a screenshot to target/screen.png.
 * Run with: mvn test -Dtest=Start -Dpm10.url=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Replaced on every launch, so tasks queued for an earlier activity are never run for a later
     * one.
     */
    static PausedExecutorService background;

    static MainActivity launch() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // setup takes the activity through create, start, resume and visible, as Android does on
        // launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the queued downloads and their onPostExecute until none is left. */
    static void settle() {
        do {
            // Each pass drains the main looper, where onPostExecute and anything it posts run,
            // then runs every queued background task. The loop ends once runAll returns 0, meaning
            // nothing new was queued.
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** The cell texts of each table row, joined by " | ". */
    static List<String> rows(MainActivity activity) {
        TableLayout table = activity.findViewById(R.id.main_table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Rows and cells are cast, so a row that is not a ViewGroup or a cell that is not a
            // TextView throws ClassCastException.
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                cells.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(String.join(" | ", cells));
        }
        return rows;
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        rows(activity).forEach(System.out::println);
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out to a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, which a Maven build provides. PNG is lossless, so
        // the quality value 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
