package selrolor.kultur.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import selrolor.kultur.AppTest;
import selrolor.kultur.roskilde.R;

/**
 * The rate-the-app prompt. CultureActivity reads System.currentTimeMillis(), which Robolectric
 * leaves on the host's clock in classes it does not instrument; instrumenting CultureActivity (and
 * nothing else) makes it read the looper clock that idleFor advances, as it reads the phone's.
 */
@Config(instrumentedPackages = "selrolor.kultur.main.CultureActivity")
public class RateDialogTest extends AppTest {

    /** A new process starts with nothing counted (the field is static and outlives a test here). */
    @Before
    public void newProcess() {
        CultureApplication.timeElapsed = 0;
    }

    @Test
    public void promptAfterMoreThan420ForegroundSecondsNotBefore() throws Exception {
        ActivityController<Activity> front = firstRun();
        front.pause();
        long firstRunSeconds = CultureApplication.timeElapsed;
        front.resume();

        foreground(front, 420 - firstRunSeconds);
        assertEquals(420, CultureApplication.timeElapsed);
        assertNull(prompt());

        foreground(front, 1);
        AlertDialog prompt = prompt();
        assertNotNull(prompt);
        assertEquals("Kan du lide Roskilde Kultur?", shadowOf(prompt).getTitle().toString());
        assertEquals("Bedøm nu", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** "Senere" counts again from zero; "Bedøm nu" on another screen opens the store page and the prompt never returns. */
    @Test
    public void laterAsksAgainAndRatingStopsForGood() throws Exception {
        ActivityController<Activity> front = firstRun();
        foreground(front, 421);
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, CultureApplication.timeElapsed);
        foreground(front, 400);
        assertNull(prompt());

        front.get().findViewById(R.id.btn_info).performClick();
        front.pause().stop();
        Intent started = shadowOf(front.get()).getNextStartedActivity();
        ActivityController<Activity> info = Robolectric.buildActivity(activityClass(started), started).setup();
        assertEquals(InfoSpectacularActivity.class, info.get().getClass());
        foreground(info, 21);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(info.get()).getNextStartedActivity();
        assertEquals("market://details?id=selrolor.kultur.roskilde", market.getDataString());
        assertEquals(-1, CultureApplication.timeElapsed);

        // The app is closed and started again from the launcher in a new process
        info.pause().stop().destroy();
        front.destroy();
        CultureApplication.timeElapsed = 0;
        front = launch();
        foreground(front, 1000);
        assertNull(prompt());
    }

    /** Spends the given seconds on the screen, leaves it and comes back (the prompt shows on resume). */
    private static void foreground(ActivityController<Activity> screen, long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        screen.pause().resume();
    }

    private static void answer(int button) {
        AlertDialog prompt = prompt();
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, prompt.isShowing());
    }

    /** The showing rate prompt, or null. */
    private static AlertDialog prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
