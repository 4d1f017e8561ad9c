/*
 * Finds the app's launcher intent through the package manager, builds the activity class it names
 * through Robolectric's full lifecycle, then takes the WebView out of the content view and prints
 * the last URL its shadow recorded.
 */
package com.sydavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the manifest's launcher activity under Robolectric, as Android would, and prints the URL it loaded. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.sydavo.app");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ViewGroup root = activity.findViewById(android.R.id.content);
        // Assumes the content view holds a ViewGroup whose first child is the WebView; any other
        // layout fails this cast.
        WebView site = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        System.out.println(shadowOf(site).getLastLoadedUrl());
    }
}
