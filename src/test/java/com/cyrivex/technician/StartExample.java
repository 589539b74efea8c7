/*
 * Runs as a single JUnit test under Robolectric, either from a test run or from main, and writes
 * each visible text of the first screen, with its hint, to standard output.
 */
package com.cyrivex.technician;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStandIn;

/**
 * The start command: Robolectric stands in for Android, the portal stand-in for the back end.
 * Prints the visible texts of MainActivity's first screen, then stops.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @org.junit.Test
    public void launch() throws Exception {
        // The port is parsed from Api.BASE as in MainActivityTest, so the activity's requests
        // reach this portal.
        PortalStandIn portal = PortalStandIn.start(Integer.parseInt(Api.BASE.replaceAll(".*:", "")));
        try {
            print(Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView());
        } finally {
            // The finally block stops the portal even if setting up the activity fails.
            portal.stop();
        }
    }

    private static void print(View v) {
        // Only the view's own visibility is checked, so a visible child inside a hidden group is
        // still printed.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            System.out.println(((TextView) v).getText() + " " + (((TextView) v).getHint() == null ? "" : "[" + ((TextView) v).getHint() + "]"));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    public static void main(String[] args) {
        // The exit code is 0 when the test passed and 1 otherwise.
        System.exit(JUnitCore.runClasses(StartExample.class).wasSuccessful() ? 0 : 1);
    }
}
