/*
 * Runs a Robolectric test from a plain main method so that the launcher and the first station can
 * be seen as text. main hands the nested StartScreen class to JUnitCore, prints each failure's
 * stack trace to standard error and exits with 1 on any failure, 0 otherwise. The test starts the
 * local server, builds the launcher, and prints its title and each list row. It then opens the
 * first station through the harness and prints its title and each track's title and URI.
 */
package com.mivorio.dev241078.app226678;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens the app under Robolectric (it has no launcher outside JUnit), with the stand-in stream
 * server of stubs/ running, and prints what the launcher shows and what the first station's screen
 * shows once opened from it. Started by `mvn -q test-compile exec:exec@start`; named so surefire
 * skips it.
 */
public class StartApp {
    public static void main(String[] args) {
        // JUnitCore honours the RunWith annotation, so the nested class runs inside Robolectric's
        // sandbox.
        Result result = new JUnitCore().run(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code lets the build fail when the screen could not be shown.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class StartScreen {
        @Test
        public void show() throws Exception {
            StationHarness.startServer();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The launcher's list is taken as the first child of the content view.
            ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println(activity.getTitle());
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println("  " + ((TextView) adapter.getView(i, null, list)).getText());
            }

            // The first entry of the launcher's class array names the station opened below.
            String station = activity.getResources().getStringArray(R.array.activity_000_classes)[0];
            Activity screen = StationHarness.create().openFromLauncher(station);
            System.out.println(screen.getTitle());
            RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
                // The cast takes the recycler's adapter to be a PlaylistAdapter.
                AudioItem item = ((PlaylistAdapter) tracks.getAdapter()).getItem(i);
                System.out.println("  " + item.title + "  " + item.uri);
            }
        }
    }
}
