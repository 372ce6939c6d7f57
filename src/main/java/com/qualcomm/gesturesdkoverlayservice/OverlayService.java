/*
 * Runs a bound service that takes gesture events either as Messenger messages (codes 4 to 9, 14
 * and 15) or as broadcast intents with matching action strings, and sends both kinds to the same
 * private handler methods that drive an OverlayView. The view is built once in onCreate, and only
 * if the SYSTEM_ALERT_WINDOW check passes; otherwise it stays null and every handler returns
 * without effect. onCreate creates the messenger and registers the receiver, so both paths are
 * ready before any bind or broadcast, and onDestroy unregisters the receiver. Both paths run their
 * handlers on the main thread, so they never touch the view's state at the same time.
 */
package com.qualcomm.gesturesdkoverlayservice;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class OverlayService extends Service {

    private final String TAG = "GestureOverlayService";

    /**
     * Handles messages sent to the service through its messenger so they
     * are executed on the handler's thread
     */
    private class IncomingMsgHandler extends Handler {

        /**
         * Codes 4 to 7 are the same swipe numbers that OverlayView.showSwipeFeedback switches on;
         * any other unlisted code goes to the base Handler, whose handleMessage does nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Received message " + msg.what);
            switch (msg.what) {

                // Left Swipe
                case 4:
                    handleLeftSwipe();
                    break;

                // Right Swipe
                case 5:
                    handleRightSwipe();
                    break;

                // Up Swipe
                case 6:
                    handleUpSwipe();
                    break;

                // Down Swipe
                case 7:
                    handleDownSwipe();
                    break;

                // Update Engagement
                case 8:
                    // Message.getData creates an empty Bundle when none was attached, so a bare
                    // message reaches handleUpdateEngagement non-null and is read with its
                    // defaults.
                    handleUpdateEngagement(msg.getData());
                    break;

                // Update Preferences
                case 9:
                    handleUpdatePreferences(msg.getData());
                    break;

                // Turn Off
                case 14:
                    handleTurnOff();
                    break;

                // Turn On
                case 15:
                    handleTurnOn();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Receives intents broadcasted to the service
     */
    private class IntentBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions registered in onCreate with no branch here, such as INTENT_REGISTER_CLIENT
            // or INTENT_ENABLE_OVERLAY, are received and fall through without effect.
            if (action.equals("INTENT_UPDATE_PREFERENCES"))
                handleUpdatePreferences(intent.getExtras());
            else if (action.equals("INTENT_TURN_ON"))
                handleTurnOn();
            else if (action.equals("INTENT_TURN_OFF"))
                handleTurnOff();
            else if (action.equals("INTENT_LEFT_SWIPE"))
                handleLeftSwipe();
            else if (action.equals("INTENT_RIGHT_SWIPE"))
                handleRightSwipe();
            else if (action.equals("INTENT_UP_SWIPE"))
                handleUpSwipe();
            else if (action.equals("INTENT_DOWN_SWIPE"))
                handleDownSwipe();
            else if (action.equals("INTENT_UPDATE_ENGAGEMENT"))
                handleUpdateEngagement(intent.getExtras());
        }
    }

    private Messenger mMessenger = null;
    /**
     * Stays null when the overlay permission is not granted; every handle method checks it before
     * use.
     */
    private OverlayView mOverlayView = null;
    IntentBroadcastReceiver mBroadcastReceiver = null;
    IntentFilter mIntentFilter = null;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // mMessenger is assigned in onCreate, which the system runs before any onBind.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        // The no-argument Handler binds to the looper of the thread running onCreate, so messages
        // are handled on the main thread.
        mMessenger = new Messenger(new IncomingMsgHandler());
        // Decides once, at creation, whether the service can draw anything; a permission granted
        // later is not picked up until the service is recreated.
        mOverlayView = checkSystemAlertWindowPermissions() ? new OverlayView(getApplicationContext()) : null;
        Log.d(TAG, "mOverlay is valid " + (mOverlayView != null));

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("INTENT_TURN_ON");
        mIntentFilter.addAction("INTENT_TURN_OFF");
        mIntentFilter.addAction("INTENT_UPDATE_PREFERENCES");
        mIntentFilter.addAction("INTENT_UPDATE_ENGAGEMENT");
        mIntentFilter.addAction("INTENT_DOWN_SWIPE");
        mIntentFilter.addAction("INTENT_UP_SWIPE");
        mIntentFilter.addAction("INTENT_RIGHT_SWIPE");
        mIntentFilter.addAction("INTENT_LEFT_SWIPE");
        mIntentFilter.addAction("INTENT_ENABLE_OVERLAY");
        mIntentFilter.addAction("INTENT_UNREGISTER_CLIENT");
        mIntentFilter.addAction("INTENT_REGISTER_CLIENT");
        mBroadcastReceiver = new IntentBroadcastReceiver();
        // Registered without a Handler, so onReceive also runs on the main thread, the same thread
        // as IncomingMsgHandler.
        registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mBroadcastReceiver != null) unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();

    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.d(TAG, "onStart");
        super.onStart(intent, startid);
    }

    /**
     * Checks permissions to display over apps.
     */
    private boolean checkSystemAlertWindowPermissions() {
        try {
            // Any exception from the permission check is caught below and counted as not granted.
            return checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
        }
        catch (Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Handles updating engagement visualization.
     * @param data The bundle with data to update the engagement visualization.
     *             The bundle should minimally contain the key ENGAGEMENT_PERCENT.
     */
    private void handleUpdateEngagement(Bundle data) {
        // With ENGAGEMENT_PERCENT missing the value defaults to 0, which OverlayView treats as
        // below 20 and clears; for example a bundle with only SHOW_ARROWS=true still results in
        // the empty hand.
        if (data == null || mOverlayView == null) return;
        mOverlayView.updateEngagement(data.getDouble("ENGAGEMENT_PERCENT", 0), data.getBoolean("SHOW_ARROWS", false));
    }

    /**
     * Handles DownSwipe
     */
    private void handleDownSwipe() {
        if (mOverlayView != null) mOverlayView.swipeDown();
    }

    /**
     * Handles UpSwipe
     */
    private void handleUpSwipe() {
        if (mOverlayView != null) mOverlayView.swipeUp();
    }

    /**
     * Handles RightSwipe
     */
    private void handleRightSwipe() {
        if (mOverlayView != null) mOverlayView.swipeRight();

    }

    /**
     * Handles LeftSwipe
     */
    private void handleLeftSwipe() {
        if (mOverlayView != null) mOverlayView.swipeLeft();
    }

    /**
     * Handles TurnOn
     */
    private void handleTurnOn() {
        // Passing true lets turnOn leave arrows shown according to the show preferences instead of
        // hiding them.
        if (mOverlayView != null) mOverlayView.turnOn(true);
    }

    /**
     * Handles TurnOff
     */
    private void handleTurnOff() {
        if (mOverlayView != null) mOverlayView.turnOff();
    }

    /**
     * Handles updating preferences of the overlay
     * @param data The bundle with data to update the new preferences
     */
    private void handleUpdatePreferences(Bundle data) {
        if (data == null || mOverlayView == null) return;

        // Each key falls back to the view's current value, so a bundle carrying only SHOW_UP_SWIPE
        // changes just that flag. The new flags are not applied to visible views here; they take
        // effect at the next turnOn, engagement update or swipe.
        mOverlayView.isEnabled = data.getBoolean("ENABLED", mOverlayView.isEnabled);
        mOverlayView.showLeft = data.getBoolean("SHOW_LEFT_SWIPE", mOverlayView.showLeft);
        mOverlayView.showRight = data.getBoolean("SHOW_RIGHT_SWIPE", mOverlayView.showRight);
        mOverlayView.showUp = data.getBoolean("SHOW_UP_SWIPE", mOverlayView.showUp);
        mOverlayView.showDown = data.getBoolean("SHOW_DOWN_SWIPE", mOverlayView.showDown);
        mOverlayView.showEngagement = data.getBoolean("SHOW_ENGAGEMENT", mOverlayView.showEngagement);

    }
}
