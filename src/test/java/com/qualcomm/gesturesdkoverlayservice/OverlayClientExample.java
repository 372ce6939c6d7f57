/*
 * Plays one client of OverlayService inside Robolectric so tests and the command line can drive
 * it. start must run first, because step and describe use the context and Messenger it sets. step
 * turns one text step into a Messenger message, a broadcast or a clock advance, then drains the
 * main looper. describe then reads the views back out of the shadow WindowManager. The result is
 * one line: the window count, then each view's visibility and drawable name.
 */
package com.qualcomm.gesturesdkoverlayservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * Does the host's part (Robolectric creates and binds OverlayService) and one client's part: it sends
 * the steps of the system property "steps", separated by ';', and prints what the overlay shows after
 * each. A number goes as a Messenger message with that what, any other word as a broadcast intent with
 * that action, and "wait MS" lets MS milliseconds pass. KEY=VALUE pairs after a step go into the
 * message's Bundle or the intent's extras: true and false as booleans, anything else as a double.
 * mvn -q test -Dtest=OverlayClientExample -Dsteps="15;4;wait 900;8 ENGAGEMENT_PERCENT=85 SHOW_ARROWS=true;INTENT_TURN_OFF"
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayClientExample {

    Application mContext;
    /**
     * Package-private so a test can destroy the service mid-run.
     */
    ServiceController<OverlayService> mController;
    /**
     * Wraps the binder from onBind; every numbered step is sent through it to the service's
     * handler.
     */
    private Messenger mMessenger;

    /**
     * Creates the service and binds to it, with SYSTEM_ALERT_WINDOW granted as installing a
     * target-22 app grants it, or without it.
     */
    void start(boolean granted) {
        mContext = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(mContext).grantPermissions("android.permission.SYSTEM_ALERT_WINDOW");
        // create() runs onCreate only, so onBind is called by hand on the next line.
        mController = Robolectric.buildService(OverlayService.class).create();
        mMessenger = new Messenger(mController.get().onBind(new Intent(mContext, OverlayService.class)));
    }

    /**
     * Sends one step, lets the main looper run what it queued and tells what shows.
     */
    String step(String step) throws Exception {
        // Every word after the first must contain '=', or reading pair[1] below fails.
        String[] words = step.trim().split("\\s+");
        if (words[0].equals("wait")) {
            // Advances the clock and runs any delayed task falling due in that span, e.g. a clear
            // posted 500 ms ahead under "wait 900".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            return describe();
        }
        Bundle extras = new Bundle();
        for (int i = 1; i < words.length; i++) {
            // A limit of 2 keeps any later '=' inside the value.
            String[] pair = words[i].split("=", 2);
            // "SHOW_ARROWS=true" becomes a boolean, while "ENGAGEMENT_PERCENT=85" becomes the
            // double 85.0, never an int.
            if (pair[1].equals("true") || pair[1].equals("false")) extras.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            else extras.putDouble(pair[0], Double.parseDouble(pair[1]));
        }
        // Only an all-digit first word is a message what, so "-1" would go out as a broadcast
        // action.
        if (words[0].matches("\\d+")) {
            Message msg = Message.obtain(null, Integer.parseInt(words[0]));
            msg.setData(extras);
            mMessenger.send(msg);
        } else {
            mContext.sendBroadcast(new Intent(words[0]).putExtras(extras));
        }
        // Runs only what is due now; delayed posts wait for a later "wait" step.
        shadowOf(Looper.getMainLooper()).idle();
        return describe();
    }

    /**
     * The windows that the WindowManager holds and, while they are attached, each arrow's and the
     * hand's visibility and background drawable.
     */
    String describe() {
        // Lists the views added through addView and not yet removed.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mContext.getSystemService(Context.WINDOW_SERVICE))).getViews();
        StringBuilder line = new StringBuilder("windows=" + windows.size());
        if (windows.isEmpty()) return line.toString();
        String[] names = {"left", "right", "up", "down", "hand"};
        int[] ids = {R.id.leftArrow, R.id.rightArrow, R.id.upArrow, R.id.downArrow, R.id.hand_filled};
        for (int i = 0; i < ids.length; i++) {
            View view = null;
            // The first window that holds the id supplies the view.
            for (View window : windows) if (view == null) view = window.findViewById(ids[i]);
            // getCreatedFromResId gives the resource the drawable came from, printed by entry
            // name, e.g. "previcon".
            line.append(' ').append(names[i]).append('=')
                    .append(view.getVisibility() == View.VISIBLE ? "visible/" : "invisible/")
                    .append(mContext.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()));
        }
        return line.toString();
    }

    @Test
    public void run() throws Exception {
        start(true);
        // With no property the split yields one empty step, which isBlank skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) System.out.println(step.trim() + " -> " + step(step));
        }
    }
}
