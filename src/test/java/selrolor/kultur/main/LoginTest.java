package selrolor.kultur.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import selrolor.kultur.AppTest;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.invitations.InvitationsActivityNew;
import selrolor.kultur.roskilde.R;

public class LoginTest extends AppTest {

    /** A new user on the front page's Invitations tile: sign up, log out, log in again. */
    @Test
    public void signUpLogOutAndLogInFromTheInvitationsTile() throws Exception {
        Activity front = firstRun().get();

        // Logged out, the tile asks for a login, and "create user" opens the sign-up
        IntentForResult toLogin = clickTile(front);
        Activity login = start(toLogin);
        login.findViewById(R.id.login_create_user).performClick();
        IntentForResult toSignUp = shadowOf(login).getNextStartedActivityForResult();
        Activity signUp = start(toSignUp);
        signUpAsKaren(signUp, "hemmelig");
        runUntil(signUp::isFinishing);

        // The sign-up's RESULT_OK passes through the login to the front page's invitations
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        Activity invitations = returnAndOpenInvitations(front, toLogin, login, toSignUp);
        assertTrue(CultureApplication.isLoggedIn());
        String userId = KeyStore.getValue("culture_user_id", "", app);
        assertTrue(Long.parseLong(userId) > 0);

        // Log out on the invitations screen's profile tab
        invitations.findViewById(R.id.btn_logout).performClick();
        assertFalse(CultureApplication.isLoggedIn());
        for (String key : new String[]{"culture_username", "culture_password", "culture_user_id",
                "culture_facebook_access_token", "culture_facebook_user_id"}) {
            assertEquals(key, "", KeyStore.getValue(key, "", app));
        }

        // Log in again with the new user's password
        toLogin = clickTile(front);
        login = start(toLogin);
        type(login, R.id.login_username_field, "Karen");
        type(login, R.id.login_password_field, "hemmelig");
        login.findViewById(R.id.login_login).performClick();
        runUntil(login::isFinishing);
        returnAndOpenInvitations(front, toLogin, login, null);
        assertEquals("Karen", KeyStore.getValue("culture_username", "", app));
        assertEquals("hemmelig", KeyStore.getValue("culture_password", "", app));
        assertEquals(userId, KeyStore.getValue("culture_user_id", "", app));
    }

    /** A wrong password, mismatched passwords at sign-up and the Facebook button keep the screen up. */
    @Test
    public void refusedLoginsSayWhy() {
        Activity login = Robolectric.buildActivity(LoginFacebookActivity.class).setup().get();
        type(login, R.id.login_username_field, "ingen");
        type(login, R.id.login_password_field, "forkert");
        login.findViewById(R.id.login_login).performClick();
        runUntil(() -> ShadowToast.getLatestToast() != null);
        assertToast(login, R.string.brugernavn_eller_password_er_forkert);

        ShadowToast.reset();
        login.findViewById(R.id.btn_login_facebook).performClick();
        assertToast(login, R.string.der_kunne_ikke_oprettes_forbindelse);

        Activity signUp = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        signUpAsKaren(signUp, "hemmelik");
        assertToast(signUp, R.string.adgangskoderne_er_ikke_ens);
    }

    private void assertToast(Activity screen, int message) {
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /**
     * Hands the login's result (after the sign-up's, if any) back, checks that the front page
     * opens the invitations, and shows them on their profile tab.
     */
    private Activity returnAndOpenInvitations(Activity front, IntentForResult toLogin, Activity login,
                                              IntentForResult toSignUp) {
        if (toSignUp != null) {
            shadowOf(login).receiveResult(toSignUp.intent, Activity.RESULT_OK, null);
        }
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(front).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(front).getNextStartedActivity();
        assertEquals(InvitationsActivityNew.class.getName(), started.getComponent().getClassName());
        assertEquals("invites", started.getStringExtra("tab_open"));
        started.putExtra("tab_open", "profile");
        return Robolectric.buildActivity(InvitationsActivityNew.class, started).setup().get();
    }

    /** Clicks the Invitations tile and returns the login it starts for request 3333. */
    private static IntentForResult clickTile(Activity front) {
        String title = front.getString(R.string.invitations_capital);
        View tile = find(front.getWindow().getDecorView(), title);
        ((View) tile.getParent()).findViewById(R.id.fp_head_image).performClick();
        IntentForResult toLogin = shadowOf(front).getNextStartedActivityForResult();
        assertEquals(LoginFacebookActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        assertEquals(3333, toLogin.requestCode);
        return toLogin;
    }

    private static Activity start(IntentForResult started) {
        return Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Fills in the sign-up for Karen, password "hemmelig" repeated as given, and sends it. */
    private static void signUpAsKaren(Activity signUp, String repeatedPassword) {
        type(signUp, R.id.uc_username_field, "Karen");
        type(signUp, R.id.uc_email_field, "karen@example.dk");
        type(signUp, R.id.uc_password_field, "hemmelig");
        type(signUp, R.id.uc_repeat_password_field, repeatedPassword);
        signUp.findViewById(R.id.register_accept_terms).performClick();
        signUp.findViewById(R.id.uc_user_create).performClick();
    }
}
