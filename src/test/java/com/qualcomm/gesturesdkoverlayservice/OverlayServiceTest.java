/*
 * Each test drives a fresh client, with or without the overlay permission, through messages and
 * broadcasts. It compares describe's line with expected strings built from ON by textual
 * replacement. Together the tests cover turning on and off, the missing permission, swipes and
 * their timed clear, engagement levels and preferences. Each message what is checked against its
 * matching intent action, so both routes must behave alike.
 */
package com.qualcomm.gesturesdkoverlayservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the bound service as a client does, by Messenger and by broadcast, and checks what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    private static final String OFF = "windows=0";
    private static final String ON = "windows=2 left=visible/previcon right=visible/nexticon up=visible/upicon down=visible/downicon hand=visible/hand_empty";
    /**
     * Both windows and drawables stay, but every view reads invisible.
     */
    private static final String CLEAR = ON.replace("=visible", "=invisible");

    /**
     * JUnit makes a new test instance per method, so each test gets its own client and service.
     */
    private final OverlayClientExample client = new OverlayClientExample();

    @Test
    public void startAndBind() throws Exception {
        client.start(true);
        assertEquals(ON, client.step("15"));
        assertEquals(OFF, client.step("14"));

        client.mController.destroy();
        // Once destroyed, the service no longer answers the broadcast.
        assertEquals(OFF, client.step("INTENT_TURN_ON"));
    }

    @Test
    public void withoutThePermissionNothingShows() throws Exception {
        client.start(false);
        assertEquals(OFF, client.step("15"));
        assertEquals(OFF, client.step("INTENT_LEFT_SWIPE"));
        assertEquals(OFF, client.step("8 ENGAGEMENT_PERCENT=100"));
    }

    @Test
    public void turnOnAndOffByMessageAndBroadcast() throws Exception {
        client.start(true);
        assertEquals(ON, client.step("15"));
        // A second turn-on while on still leaves two windows, not four.
        assertEquals(ON, client.step("15"));
        assertEquals(OFF, client.step("14"));
        assertEquals(ON, client.step("INTENT_TURN_ON"));
        assertEquals(OFF, client.step("INTENT_TURN_OFF"));

        // Turning off forgets the engagement: a later swipe clears instead of bringing it back.
        client.step("8 ENGAGEMENT_PERCENT=50");
        client.step("14");
        client.step("4");
        // After the clear the hand keeps its 50 drawable but is invisible, like the arrows.
        assertEquals(CLEAR.replace("hand_empty", "hand_filled_50"), client.step("wait 900"));
    }

    @Test
    public void swipeShowsItsSelectedArrowThenClears() throws Exception {
        client.start(true);
        String[][] swipes = {{"4", "INTENT_LEFT_SWIPE", "left", "previcon"}, {"5", "INTENT_RIGHT_SWIPE", "right", "nexticon"},
                {"6", "INTENT_UP_SWIPE", "up", "upicon"}, {"7", "INTENT_DOWN_SWIPE", "down", "downicon"}};
        for (String[] swipe : swipes) {
            // For left this turns "left=invisible/previcon" into "left=visible/previcon_selected".
            String shown = CLEAR.replace(swipe[2] + "=invisible/" + swipe[3], swipe[2] + "=visible/" + swipe[3] + "_selected");
            for (String route : new String[] {swipe[0], swipe[1]}) {
                assertEquals(route, shown, client.step(route));
                // Robolectric's frames run the 300 ms animation to its end within the step; the clear
                // comes 500 ms after that.
                assertEquals(route, shown, client.step("wait 400"));
                // 400 + 100 ms puts the clear exactly 500 ms after the animation's end.
                assertEquals(route, CLEAR, client.step("wait 100"));
            }
        }

        client.step("8 ENGAGEMENT_PERCENT=50");
        client.step("5");
        // With engagement at 50 the clear hides the arrow but leaves the hand visible at
        // hand_filled_50; nexticon_selected stays as the drawable.
        assertEquals(CLEAR.replace("invisible/nexticon", "invisible/nexticon_selected").replace("invisible/hand_empty", "visible/hand_filled_50"),
                client.step("wait 900"));
    }

    @Test
    public void engagementPicksTheHandAndShowsArrowsOnlyWhenFull() throws Exception {
        client.start(true);
        // hidden ends in "hand=visible/", so each check appends the hand drawable it expects.
        String hidden = CLEAR.replace("invisible/hand_empty", "visible/");
        assertEquals(ON.replace("hand_empty", "hand_filled"), client.step("8 ENGAGEMENT_PERCENT=100 SHOW_ARROWS=true"));
        // The same full percent without SHOW_ARROWS hides the arrows again.
        assertEquals(hidden + "hand_filled", client.step("INTENT_UPDATE_ENGAGEMENT ENGAGEMENT_PERCENT=100"));
        // Traced levels: 99 gives hand_filled_75, 55 gives _50, 30 gives _25, and 20 still shows
        // the hand, empty.
        assertEquals(hidden + "hand_filled_75", client.step("8 ENGAGEMENT_PERCENT=99 SHOW_ARROWS=true"));
        assertEquals(hidden + "hand_filled_50", client.step("INTENT_UPDATE_ENGAGEMENT ENGAGEMENT_PERCENT=55"));
        assertEquals(hidden + "hand_filled_25", client.step("8 ENGAGEMENT_PERCENT=30"));
        assertEquals(hidden + "hand_empty", client.step("8 ENGAGEMENT_PERCENT=20"));

        // Below 20 (a missing percent reads as 0) the hand shows empty and clears 100 ms later.
        client.step("8 ENGAGEMENT_PERCENT=55");
        assertEquals(hidden + "hand_empty", client.step("8"));
        assertEquals(CLEAR, client.step("wait 100"));
    }

    @Test
    public void preferencesRuleLaterCalls() throws Exception {
        client.start(true);
        client.step("INTENT_UPDATE_PREFERENCES ENABLED=false");
        // With ENABLED false, turning on adds no window.
        assertEquals(OFF, client.step("15"));

        // A key that is missing keeps its flag.
        client.step("9 SHOW_LEFT_SWIPE=false");
        // Still off, since that message's lack of ENABLED kept it false.
        assertEquals(OFF, client.step("INTENT_TURN_ON"));
        client.step("9 ENABLED=true");
        // SHOW_LEFT_SWIPE=false from the earlier step still hides the left arrow.
        assertEquals(ON.replace("left=visible", "left=invisible"), client.step("INTENT_TURN_ON"));
        // A left swipe then shows no selected arrow, so everything reads clear.
        assertEquals(CLEAR, client.step("INTENT_LEFT_SWIPE"));
    }
}
