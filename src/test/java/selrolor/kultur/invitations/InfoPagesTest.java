/*
 * Opens the info screen from the front page's info button and walks its three pager pages: the
 * about text, the contact entries and the feedback form. Each tab is chosen by clicking its
 * category view. The test checks which pager page is current and which arrow shows, and it reads
 * the intents each button starts.
 */
package selrolor.kultur.invitations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import selrolor.kultur.AppTest;
import selrolor.kultur.main.InfoSpectacularActivity;
import selrolor.kultur.visitgentofte.R;

/** The about pages opened from the front page's info button. */
public class InfoPagesTest extends AppTest {

    @Test
    public void infoTextContactEntriesAndFeedbackMail() throws Exception {
        Activity front = launch().get();
        front.findViewById(R.id.btn_info).performClick();
        Activity info = next(front);
        assertTrue(info instanceof InfoSpectacularActivity);
        ViewPager pager = info.findViewById(R.id.info_pager);
        // The pager adds its pages after the activity is set up, so the test waits for the first
        // page's view.
        runUntil(() -> pager.findViewById(R.id.info_screen_intro) != null);

        // Page 1: the about text from res/raw/info, HTML rendered.
        String about = ((TextView) pager.findViewById(R.id.info_screen_intro)).getText().toString();
        // The text is passed as the failure message, so a mismatch shows what was actually
        // rendered.
        assertTrue(about, about.startsWith("Om Roskilde Kultur"));
        // No literal paragraph tag in the text means the raw file was parsed as HTML rather than
        // shown as source.
        assertTrue(about, !about.contains("<p>"));

        // Page 2: the contact entries open the dialer and the mail app.
        info.findViewById(R.id.category2).performClick();
        // Page indices start at 0, so the second tab is item 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_arrow2).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.info_arrow1).getVisibility());
        pager.findViewById(R.id.place_info_call_button).performClick();
        assertEquals("tel:+4512345678", shadowOf(info).getNextStartedActivity().getDataString());
        pager.findViewById(R.id.place_info_email_button).performClick();
        assertEquals("mailto:info@appmaker.example", shadowOf(info).getNextStartedActivity().getDataString());

        // Page 3: feedback needs text, then goes out as a mail to the improvements address.
        info.findViewById(R.id.category3).performClick();
        runUntil(() -> pager.findViewById(R.id.send_feedback_button) != null);
        pager.findViewById(R.id.send_feedback_button).performClick();
        assertEquals(info.getString(R.string.type_feedback), ShadowToast.getTextOfLatestToast());
        // With an empty field, pressing the button only shows a toast and starts no activity.
        assertEquals(null, shadowOf(info).getNextStartedActivity());
        ((EditText) pager.findViewById(R.id.feedback_field)).setText("Flere koncerter, tak");
        pager.findViewById(R.id.send_feedback_button).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does, so
        // the mail is read from that extra.
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{info.getString(R.string.report_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Flere koncerter, tak", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
