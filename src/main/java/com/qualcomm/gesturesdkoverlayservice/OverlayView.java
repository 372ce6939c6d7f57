/*
 * Draws gesture feedback in two full-screen system-overlay windows: one holds four direction
 * arrows, the other a hand icon whose fill level follows an engagement percentage. turnOn adds
 * both windows and turnOff removes them. updateEngagement and every swipe call turnOn themselves,
 * so either can bring the overlay up. A swipe hides everything, animates the chosen arrow, and
 * onAnimationEnd then either resumes the engagement display or lets a delayed task clear the
 * overlay. That clear task is posted on mArrowHandler and cancelled by most methods that change
 * the views, so a stale clear does not wipe a newer state.
 */
package com.qualcomm.gesturesdkoverlayservice;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class OverlayView implements Animation.AnimationListener {

    private Context mService = null;
    private WindowManager.LayoutParams mOverlayParams = null;
    private WindowManager mWindowManager = null;
    private LayoutInflater mLayoutInflater = null;
    private RelativeLayout mOverlayView = null;
    /**
     * True while both views are attached to the WindowManager; it keeps turnOn from adding them
     * twice and turnOff from removing views that are not attached.
     */
    private boolean mOverlayShowing = false;
    private ImageView mRightArrow = null;
    private ImageView mUpArrow = null;
    private ImageView mDownArrow = null;
    private ImageView mLeftArrow = null;
    /**
     * Last engagement value received; turnOff resets it to 0, which stops onAnimationEnd from
     * bringing the engagement display back.
     */
    private double mEngagedPercent= 0;
    private RelativeLayout mHandsView = null;
    private ImageView mFilledHand = null;
    /**
     * Created with the constructing thread's looper, so delayed clears run on that thread.
     */
    private Handler mArrowHandler = new Handler();
    /**
     * Written directly by OverlayService; they are read at each show step, not applied on
     * assignment.
     */
    public boolean isEnabled = true; public boolean showLeft = true; public boolean showRight = true; public boolean showUp = true; public boolean showDown = true; public boolean showEngagement = true;
    private Animation mLeftAnimation = null;
    private Animation mRightAnimation = null;
    private Animation mUpAnimation = null;
    private Animation mDownAnimation = null;

    /**
     * Hides all arrows and the hand and resets the arrows to their unselected drawables; the
     * windows themselves stay attached.
     */
    private Runnable mUpdateOverlayTask = new Runnable() {
        @Override
        public void run() {
            Log.d("OverlayView", "Clearing the overlay");
            hideAll();
            mOverlayView.invalidate();
            setArrowsToEmpty();
        }
    };

    /**
     * Constructor for the OverlayView
     * @param service The context to the current service
     */
    public OverlayView(Context service) {
        mService = service;
        setupViews();
        // Each animation is loaded once and reused for every swipe in its direction.
        mLeftAnimation = AnimationUtils.loadAnimation(mService, R.anim.transleft);
        mRightAnimation = AnimationUtils.loadAnimation(mService, R.anim.transright);
        mUpAnimation = AnimationUtils.loadAnimation(mService, R.anim.transup);
        mDownAnimation = AnimationUtils.loadAnimation(mService, R.anim.transdown);
    }

    /**
     * Turns on the overlay
     * @param bShowArrows Whether to show the arrows.
     */
    public void turnOn(boolean bShowArrows) {
        try {
            Log.d("OverlayView", "turnOn is called");
            // When isEnabled is false the overlay is never attached, so later visibility changes
            // affect detached views only.
            if (!mOverlayShowing && isEnabled) {
                mWindowManager.addView(mOverlayView, mOverlayParams);
                // Both windows share the same LayoutParams, so they cover the same full-screen
                // area.
                mWindowManager.addView(mHandsView, mOverlayParams); // Add engagement view to the overlay
                mOverlayShowing = true;
                updateVisibility();
                // updateVisibility has just shown arrows from the preferences; false hides them
                // again, leaving only the hand.
                if (!bShowArrows) hideArrows();
                mHandsView.invalidate();
                mOverlayView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("OverlayView", "turn on failed.");
        }
    }

    /**
     * Turns off the overlay
     */
    public void turnOff() {
        try {
            Log.d("OverlayView", "turnOff is called");
            if (mOverlayShowing) {
                mWindowManager.removeViewImmediate(mHandsView);
                mWindowManager.removeViewImmediate(mOverlayView);
                mOverlayShowing = false;
                // Resetting to 0 means a swipe animation ending after turnOff does not resume the
                // engagement display.
                mEngagedPercent = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visualizes engagement in overlay.
     * @param percentEngaged Engagement value in the range [0, 100]
     */
    public void updateEngagement(double percentEngaged, boolean bShowArrows) {
        try {
            mEngagedPercent = percentEngaged;
            Log.d("OverlayView", "Engagement = " + percentEngaged);
            // Cancels any pending clear so it cannot hide the state set below.
            mArrowHandler.removeCallbacks(mUpdateOverlayTask);

            // For example 10 shows the empty hand and schedules a clear after 100 ms; 20 is not
            // below 20, so it takes the other branch.
            if (percentEngaged < 20) {
                mFilledHand.setBackgroundResource(R.drawable.hand_empty);
                mArrowHandler.postDelayed(mUpdateOverlayTask, 100);
            } else {
                turnOn(true);

                Log.d("OverlayView", "now trying to show arrows");
                // The arrows appear only at 100 or more, and only when the caller asks for them;
                // any lower value hides them.
                if (bShowArrows && percentEngaged>=100) { // Show all arrows and set them as empty
                    Log.d("OverlayView", "set to empty and show");
                    setArrowsToEmpty();
                    showArrows();
                }

                else // Only show filled hand
                {
                    Log.d("OverlayView", "hide");
                    hideArrows();
                }

                // Pick the hand fill level matching the engagement
                Log.d("OverlayView", "filled hand stuff");
                // Worked values: exactly 100 gives hand_filled, 85 gives hand_filled_75, 50 gives
                // hand_filled_50, 30 gives hand_filled_25, and 20 gives hand_empty. A value above
                // 100 is not equal to 100, so it gets hand_filled_75.
                mFilledHand.setBackgroundResource(
                        percentEngaged == 100 ? R.drawable.hand_filled :
                                percentEngaged > 70 ? R.drawable.hand_filled_75 :
                                percentEngaged > 40 ? R.drawable.hand_filled_50 :
                                percentEngaged > 20 ? R.drawable.hand_filled_25 :
                                        R.drawable.hand_empty);

                // The hand becomes visible only when engagement display is both enabled and
                // allowed by the preferences.
                mFilledHand.setVisibility(showEngagement && isEnabled ? View.VISIBLE : View.INVISIBLE);
                Log.d("OverlayView", "invalidating");
                mOverlayView.invalidate();
                mHandsView.invalidate();
            }

        }
        catch (Exception e) {e.printStackTrace(); Log.d("OverlayView","Exception in onEngagement");}
    }

    /**
     * Left swipe Action performed
     */
    public void swipeLeft() {
        Log.d("OverlayView", "Left Swipe");
        // The numbers 4 to 7 are the cases in showSwipeFeedback and match the service's message
        // codes.
        showSwipeFeedback(4);
    }

    /**
     * Right swipe Action performed
     */
    public void swipeRight() {
        Log.d("OverlayView", "Right Swipe");
        showSwipeFeedback(5);
    }

    /**
     * Up/Forward swipe Action performed
     */
    public void swipeUp() {
        Log.d("OverlayView", "Up Swipe");
        showSwipeFeedback(6);
    }

    /**
     * Down/Backward swipe action performed
     */
    public void swipeDown() {
        Log.d("OverlayView", "Down Swipe");
        showSwipeFeedback(7);
    }

    /**
     * Visual feedback of swipe gesture
     * @param swipe The type of swipe performed
     */
    private void showSwipeFeedback(int swipe){
        // turnOn does nothing if the overlay is already showing, so the call only ensures the
        // windows are attached.
        turnOn(true);
        mArrowHandler.removeCallbacks(mUpdateOverlayTask);
        // Clears the arrows and the hand so only the arrow for this swipe is visible during its
        // animation.
        hideAll();
        mOverlayView.invalidate();
        switch (swipe) {
            case 4: // Left swipe
                if (isEnabled && showLeft) {
                    mLeftArrow.setBackgroundResource(R.drawable.previcon_selected);
                    mLeftArrow.setVisibility(View.VISIBLE);
                    mLeftArrow.startAnimation(mLeftAnimation);
                    // This object handles the end of all four animations and does not check which
                    // one finished.
                    mLeftAnimation.setAnimationListener(this);
                }
                break;
            case 5: // Right swipe
                if (isEnabled && showRight) {
                    mRightArrow.setBackgroundResource(R.drawable.nexticon_selected);
                    mRightArrow.setVisibility(View.VISIBLE);
                    mRightArrow.startAnimation(mRightAnimation);
                    mRightAnimation.setAnimationListener(this);
                }
                break;
            case 6: // Up swipe
                if (isEnabled && showUp){
                    mUpArrow.setBackgroundResource(R.drawable.upicon_selected);
                    mUpArrow.setVisibility(View.VISIBLE);
                    mUpArrow.startAnimation(mUpAnimation);
                    mUpAnimation.setAnimationListener(this);
                }
                break;
            case 7: // Down swipe
                if (isEnabled && showDown){
                    mDownArrow.setBackgroundResource(R.drawable.downicon_selected);
                    mDownArrow.setVisibility(View.VISIBLE);
                    mDownArrow.startAnimation(mDownAnimation);
                    mDownAnimation.setAnimationListener(this);
                }
                break;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Whenever engagement is above 0, updateEngagement below removes this 500 ms clear. Below
        // 20 it posts its own 100 ms clear instead, and from 20 up no clear is posted. So the 500
        // ms clear runs only when engagement is 0.
        mArrowHandler.postDelayed(mUpdateOverlayTask, 500); // Clear the overlay half a second after the animation ends
        if (mEngagedPercent > 0) {
            Log.d("OverlayView","showing engagement at end of animation");
            updateEngagement(mEngagedPercent,true); // Resume the engagement visualization after the swipe feedback
        }
    }
    @Override
    public void onAnimationRepeat(Animation animation) {}
    @Override
    public void onAnimationStart(Animation animation) {}

    /*******************************************
     *             Helpers/Setup               *
     *******************************************/

    /**
     * Sets all overlay arrows to empty
     */
    private void setArrowsToEmpty() {
        // Swipe feedback switches an arrow to its selected drawable; this puts all four back to
        // their normal look.
        mLeftArrow.setBackgroundResource(R.drawable.previcon);
        mRightArrow.setBackgroundResource(R.drawable.nexticon);
        mUpArrow.setBackgroundResource(R.drawable.upicon);
        mDownArrow.setBackgroundResource(R.drawable.downicon);
    }

    /**
     * Handle preference based arrow visibility updates
     */
    private void updateVisibility() {
        // Called only from turnOn, right after the windows are attached; it shows arrows and the
        // hand from the preference flags.
        mArrowHandler.removeCallbacks(mUpdateOverlayTask);
        if (!isEnabled) hideAll();
        else {
            mDownArrow.setVisibility(showDown ? View.VISIBLE : View.INVISIBLE);
            mUpArrow.setVisibility(showUp ? View.VISIBLE : View.INVISIBLE);
            mLeftArrow.setVisibility(showLeft ? View.VISIBLE : View.INVISIBLE);
            mRightArrow.setVisibility(showRight ? View.VISIBLE : View.INVISIBLE);
            mFilledHand.setVisibility(showEngagement ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Hides all the arrows and the engagement hand from the overlay
     */
    private void hideAll(){
        // Cancelling here too means any show path that goes through hideAll drops a pending clear;
        // when the clear task calls it, the cancel finds nothing to remove.
        mArrowHandler.removeCallbacks(mUpdateOverlayTask);
        mDownArrow.setVisibility(View.INVISIBLE);
        mUpArrow.setVisibility(View.INVISIBLE);
        mLeftArrow.setVisibility(View.INVISIBLE);
        mRightArrow.setVisibility(View.INVISIBLE);
        mFilledHand.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides all the arrows from the overlay
     */
    private void hideArrows(){
        // Same as hideAll but leaves the hand's visibility unchanged.
        mArrowHandler.removeCallbacks(mUpdateOverlayTask);
        mDownArrow.setVisibility(View.INVISIBLE);
        mUpArrow.setVisibility(View.INVISIBLE);
        mLeftArrow.setVisibility(View.INVISIBLE);
        mRightArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Preference based showing of the overlay
     */
    private void showArrows() {
        // Unlike updateVisibility it leaves the hand alone, so updateEngagement can set the hand's
        // visibility itself.
        mArrowHandler.removeCallbacks(mUpdateOverlayTask);
        if (!isEnabled) hideAll();
        else {
            mDownArrow.setVisibility(showDown ? View.VISIBLE : View.INVISIBLE);
            mUpArrow.setVisibility(showUp ? View.VISIBLE : View.INVISIBLE);
            mLeftArrow.setVisibility(showLeft ? View.VISIBLE : View.INVISIBLE);
            mRightArrow.setVisibility(showRight ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Setup overlay views
     */
    @SuppressWarnings("deprecation")
    private void setupViews() {
        try {
            mWindowManager = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
            mLayoutInflater = (LayoutInflater) mService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent because each layout becomes the root of its own overlay
            // window.
            mOverlayView = (RelativeLayout) mLayoutInflater.inflate(R.layout.overlay, null);
            mLeftArrow = mOverlayView.findViewById(R.id.leftArrow);
            mRightArrow = mOverlayView.findViewById(R.id.rightArrow);
            mUpArrow = mOverlayView.findViewById(R.id.upArrow);
            mDownArrow = mOverlayView.findViewById(R.id.downArrow);

            // TYPE_SYSTEM_OVERLAY is a deprecated window type, which is why the method suppresses
            // deprecation warnings; MATCH_PARENT in both directions makes the window full screen.
            mOverlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);

            mHandsView = (RelativeLayout) mLayoutInflater.inflate(R.layout.hands, null);
            mFilledHand = mHandsView.findViewById(R.id.hand_filled);
        }
        catch (Exception e) {
            e.printStackTrace();
            // After a failure here the remaining fields stay null, and later calls on them throw.
            Log.d("OverlayView", "Error setting up overlay. Make sure android.permission.SYSTEM_ALERT_WINDOW is enabled");
        }
    }
}
