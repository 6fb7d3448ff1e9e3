/*
 * Drives the app's spots screens under Robolectric and checks what they show and which activities
 * they start. The screens covered are the spot lists reached from the front page's spot head, a
 * spot's images and their comments, the map's cluster pins and picture upload from the gallery.
 * Each step clicks real views and then reads the intent that Robolectric's shadow recorded. The
 * next screen is built from that intent, so openSpots, openSpot and pickFromGallery must follow
 * one another in the order the app itself opens them. The server, database, login and waiting come
 * from AppTest, and the Gallery provider shares its picture through a static field.
 */
package selrolor.kultur.spots;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import selrolor.kultur.AppTest;
import selrolor.kultur.datamanagers.GetContentActivity;
import selrolor.kultur.datatables.Spots;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.places.ImageOverviewActivity;
import selrolor.kultur.roskilde.R;

public class SpotsTest extends AppTest {

    /**
     * These are item positions in the spot head's category list, which openSpots clicks. ALL is
     * also sent directly as the spotCatPos extra in uploadAsksForLoginThenRefetches, so swapping
     * the values opens the other list.
     */
    private static final int ALL = 1, MINE = 0; // positions of the spot head's categories

    /** All spots, then a spot's images, its full-size image, the top list and the help. */
    @Test
    public void spotsListOpensSpotImagesAndTopList() throws Exception {
        Activity front = firstRun().get();
        SpotActivity spots = openSpots(front, ALL).get();
        assertEquals("Alle spots", text(spots, R.id.spot_header_text));
        // The expected titles are alphabetical, so this also checks that the list is sorted by
        // title.
        assertEquals(Arrays.asList("Domkirken i aftenlys", "Graffiti på Musicon", "Havnen",
                "Skulptur på Stændertorvet", "Street art ved stationen"), spotTitles(spots));

        SpotInfoActivity info = openSpot(spots, 301);
        assertEquals("Graffiti på Musicon", text(info, R.id.spot_header_text));
        ListView images = info.findViewById(R.id.spot_gridview);
        List<String> shown = new ArrayList<>();
        // row builds each row straight from the adapter, so this works whether or not the ListView
        // has laid out any children.
        for (int i = 0; i < images.getAdapter().getCount(); i++) {
            View row = row(images, i);
            // Replacing a decimal comma with a point makes the expected ratings match whether the
            // number was formatted with a comma or a point.
            shown.add(text(row, R.id.gallery_spot_text) + " / " + text(row, R.id.spot_username) + " / "
                    + text(row, R.id.gallery_spot_rating_text).replace(',', '.'));
        }
        // The image order is not part of what is checked, so the entries are sorted before
        // comparing.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Farver på betonen / anna / 3.1 (4 stemmer)",
                "Gavlmaleri ved Rabalderstræde / kulturfan / 3.6 (8 stemmer)"), shown);
        // Row 0 may be either image; the checks below compare only against this row's own title,
        // so they hold in either order.
        View row = row(images, 0);

        row.findViewById(R.id.spot_image).performClick();
        Intent full = shadowOf(info).getNextStartedActivity();
        assertEquals(ImageOverviewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(text(row, R.id.gallery_spot_text), full.getStringExtra("imageTitle"));
        // If the server URL ends in /json, the image URL must start with that same URL with /json
        // swapped for /img/spot_40.
        assertTrue(full.getStringExtra("imageUrl").startsWith(server.url().replace("/json", "/img/spot_40")));
        // The overview screen is built from the very intent that was started, and its web view
        // must have loaded HTML through loadData that uses this URL as an img src.
        WebView page = Robolectric.buildActivity(ImageOverviewActivity.class, full).setup().get().findViewById(R.id.art_webview);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("src=\"" + full.getStringExtra("imageUrl") + "\""));

        spots.findViewById(R.id.spot_panel_top).performClick();
        SpotInfoActivity top = (SpotInfoActivity) next(spots);
        ListView best = top.findViewById(R.id.spot_gridview);
        // The top list is another SpotInfoActivity, filled with images across spots; here it shows
        // six, more than spot 301's two.
        assertEquals(6, best.getAdapter().getCount());
        assertEquals(403, best.getAdapter().getItemId(0)); // 6 five-star and 2 four-star votes
        // The id 403 is the one the adapter reports for row 0, so the click handler sees the same
        // item a real tap would. The screen it opens is headed by a spot title.
        best.performItemClick(row(best, 0), 0, 403);
        assertEquals("Domkirken i aftenlys", text(next(top), R.id.spot_header_text));

        spots.findViewById(R.id.spot_panel_info).performClick();
        // Only one phrase of the help intro is checked, so other wording changes don't break the
        // test.
        assertTrue(text(next(spots), R.id.info_screen_intro).contains("Upload et billede:"));
    }

    /** "Mine spots" keeps the logged-in user's spots; the map's pins open the same images. */
    @Test
    public void mySpotsAreTheUsersOwnAndPinsOpenTheirImages() throws Exception {
        Activity front = firstRun().get();
        logIn("kulturfan", "roskilde", 1); // the data file's user with spots 301, 303 and 305
        SpotActivity mine = openSpots(front, MINE).get();
        assertEquals("Mine spots", text(mine, R.id.spot_header_text));
        // The logged-in user owns three of the five spots, so the "Mine spots" filter must drop
        // the other two.
        assertEquals(Arrays.asList("Graffiti på Musicon", "Havnen", "Street art ved stationen"), spotTitles(mine));

        // at the start zoom the three make one cluster pin; its popup's eye opens all their images
        mine.findViewById(R.id.spot_panel_map).performClick();
        // The overlay is not set the moment the map panel opens, so the test waits for it before
        // reading it.
        runUntil(() -> mine.spotsOverlay != null);
        assertEquals(1, mine.spotsOverlay.size());
        mine.spotsOverlay.onTap(0);
        // The popup's numbers, 4 and 3, match what the eye button opens below: four images over
        // three spot ids.
        assertEquals("4 spots - 3 steder:", text(mine.mapPopup, R.id.spot_title));
        mine.mapPopup.findViewById(R.id.spot_pinner).performClick();
        SpotInfoActivity info = (SpotInfoActivity) next(mine);
        long[] ids = info.getIntent().getLongArrayExtra("spotIds");
        // The cluster's order is not fixed, so the ids are sorted before comparing.
        Arrays.sort(ids);
        assertEquals("[301, 303, 305]", Arrays.toString(ids));
        assertEquals("3 spots", text(info, R.id.spot_header_text));
        // The grid shows the images of all three spots together, four in all, matching the popup's
        // count.
        assertEquals(4, ((ListView) info.findViewById(R.id.spot_gridview)).getAdapter().getCount());
    }

    /** A spot picked from a cluster's popup is pinned apart; zooming in hides the popup and splits the pins. */
    @Test
    public void pickedSpotLeavesItsClusterAndZoomSplitsThePins() throws Exception {
        SpotActivity spots = openSpots(firstRun().get(), ALL).get();
        spots.findViewById(R.id.spot_panel_map).performClick();
        runUntil(() -> spots.spotsOverlay != null);
        // Even with all five spots, the start zoom still yields a single cluster pin.
        assertEquals(1, spots.spotsOverlay.size());
        spots.spotsOverlay.onTap(0);
        // "Domkirken i aftenlys" comes first by title, so it also leads the spots array
        ListView members = spots.mapPopup.findViewById(R.id.spot_list);
        int row = 0;
        // The row is searched for by id, so the test does not depend on the popup's row order.
        while (members.getItemIdAtPosition(row) != 302) {
            row++;
        }
        members.performItemClick(null, row, 302);
        // Picking 302 takes it out of the cluster, so the overlay goes from one pin to two and the
        // popup shows the picked spot's title after " - ".
        runUntil(() -> spots.spotsOverlay.size() == 2 && spots.mapPopup.getVisibility() == View.VISIBLE
                && text(spots.mapPopup, R.id.spot_title).endsWith(" - Domkirken i aftenlys"));

        // the map's zoom controls zoom in, and the map draws at the new level
        spots.mapView.getController().setZoom(spots.mapView.getZoomLevel() + 3);
        spots.mapView.draw(new Canvas());
        // More than two pins shows that the cluster split; the exact count depends on the spots'
        // positions and is not checked.
        runUntil(() -> spots.mapPopup.getVisibility() == View.GONE && spots.spotsOverlay.size() > 2);
    }

    /** A first fix after the start adds the own position as a pin of its own, and the map's button goes there. */
    @Test
    public void lateFirstFixAddsTheOwnPosition() throws Exception {
        ShadowLocationManager gps = gps();
        SpotActivity spots = openSpots(firstRun().get(), ALL).get();
        spots.findViewById(R.id.spot_panel_map).performClick();
        // The fix arrives only after the map panel is open, which is the late case. Idling the
        // main looper runs what the fix posted before the location button is pressed.
        gps.simulateLocation(fix(55.68, 12.57));
        shadowOf(getMainLooper()).idle();
        spots.findViewById(R.id.spot_mylocation_button).performClick();
        assertCentredOn(spots.mapView, 55.68, 12.57);
        // The own position is item 0 and carries id -1, which lies outside the spot ids used here.
        // The other item is the spots' cluster.
        runUntil(() -> spots.spotsOverlay.size() == 2 && spots.spotsOverlay.getItem(0).id == -1);
    }

    /** An image's comments come from the server, and a logged-in user's comment is added. */
    @Test
    public void imageCommentsListAndPost() throws Exception {
        Activity front = firstRun().get();
        logIn("kommentator", "hemmelig", signUp("kommentator", "hemmelig"));
        SpotInfoActivity info = openSpot(openSpots(front, ALL).get(), 301);
        ListView images = info.findViewById(R.id.spot_gridview);
        // The image order is not fixed, so i picks whichever of the two rows holds "Gavlmaleri ved
        // Rabalderstræde".
        int i = text(row(images, 0), R.id.gallery_spot_text).equals("Gavlmaleri ved Rabalderstræde") ? 0 : 1;
        row(images, i).findViewById(R.id.spot_comments_button).performClick();
        Activity comments = next(info);
        // That image's id, 401, reaches the comments screen as parentId; -1 is only the fallback
        // if the extra were missing.
        assertEquals(401, comments.getIntent().getLongExtra("parentId", -1));
        // Here the header keeps the title's first 17 characters, "Gavlmaleri ved Ra", followed by
        // "...".
        assertEquals("Gavlmaleri ved Ra...", text(comments, R.id.top_header_text));

        ListView list = comments.findViewById(R.id.listview);
        // The list has no adapter until the comments are there, so reading rows any earlier would
        // fail.
        runUntil(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Flot billede!", "Tak, det var taget i går aftes."), commentTexts(list));
        assertEquals("anna", text(row(list, 0), R.id.commentUsername));

        comments.findViewById(R.id.spot_write_comment_button).performClick();
        assertEquals(View.VISIBLE, comments.findViewById(R.id.create_comment_container).getVisibility());
        ((EditText) comments.findViewById(R.id.comment_textfield)).setText("  Smukke farver  ");
        comments.findViewById(R.id.comment_send_comment).performClick();
        // The sent comment is added as a third row, after the two from the server.
        runUntil(() -> commentTexts(list).size() == 3);
        // The surrounding spaces typed above are trimmed before the comment is shown.
        assertEquals("Smukke farver", commentTexts(list).get(2));
        assertEquals("kommentator", text(row(list, 2), R.id.commentUsername));

        // A comment that can't be sent stays in the field; the loader shows while it is tried.
        server.stop();
        EditText field = comments.findViewById(R.id.comment_textfield);
        field.setText("Endnu en");
        comments.findViewById(R.id.comment_send_comment).performClick();
        assertEquals(View.VISIBLE, comments.findViewById(R.id.loader_wheel).getVisibility());
        runUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("Endnu en", field.getText().toString());
    }

    /** Writing needs a login, and an empty comment is not sent. */
    @Test
    public void commentNeedsLoginAndText() throws Exception {
        // The comments screen is built straight from an intent, with no front page and no logIn
        // call before it.
        Intent intent = new Intent(app, CommentsActivity.class).putExtra("parentId", 401L).putExtra("parentName", "Gavlmaleri");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        ListView list = comments.findViewById(R.id.listview);
        runUntil(() -> list.getAdapter() != null);

        comments.findViewById(R.id.spot_write_comment_button).performClick();
        IntentForResult login = shadowOf(comments).getNextStartedActivityForResult();
        assertEquals(LoginFacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // A logged-out click only starts the login for a result; the write form stays hidden.
        assertEquals(View.GONE, comments.findViewById(R.id.create_comment_container).getVisibility());

        logIn("tavs", "hemmelig", signUp("tavs", "hemmelig"));
        comments.findViewById(R.id.spot_write_comment_button).performClick();
        ((EditText) comments.findViewById(R.id.comment_textfield)).setText("   ");
        // Three spaces count as empty, so a toast asks for text and the form stays open.
        comments.findViewById(R.id.comment_send_comment).performClick();
        assertEquals(app.getString(R.string.write_comment), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getVisibility()); // nothing is being sent
        assertEquals(View.VISIBLE, comments.findViewById(R.id.create_comment_container).getVisibility());
    }

    /** At 360dp the comments header's title lies between the back and the write button. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void commentsTitleKeepsClearOfTheWriteButton() throws Exception {
        Intent intent = new Intent(app, CommentsActivity.class).putExtra("parentId", 401L).putExtra("parentName", "Gavlmaleri ved Rabalderstræde");
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        View title = comments.findViewById(R.id.top_header_text);
        View write = comments.findViewById(R.id.spot_write_comment_button);
        // Requiring write.getLeft() > 0 makes sure layout has really run; with zero-width views
        // the second condition could hold trivially.
        assertTrue(write.getLeft() > 0 && title.getRight() <= write.getLeft());
        assertTrue(title.getLeft() >= comments.findViewById(R.id.back_button).getRight());
    }

    /** A gallery picture with a position and a title becomes a new spot, also in "Mine spots". */
    @Test
    public void galleryPictureIsUploadedAsNewSpot() throws Exception {
        Activity front = firstRun().get();
        logIn("fotograf", "hemmelig", signUp("fotograf", "hemmelig"));
        ActivityController<SpotActivity> screen = openSpots(front, ALL);
        SpotActivity spots = screen.get();
        spots.findViewById(R.id.spot_panel_upload).performClick();
        CapturePicActivity capture = (CapturePicActivity) next(spots);
        // The spots screen is paused and stopped, as when another screen covers it, so its later
        // restart and resume behave as on a device.
        screen.pause().stop();

        UploadPictureActivity upload = pickFromGallery(capture, picture(55.6402, 12.0855));
        assertTrue(upload.getIntent().getBooleanExtra("fromGallery", false));
        ((EditText) upload.findViewById(R.id.spot_upload_title)).setText("Rådhuset");
        upload.findViewById(R.id.spot_upload).performClick();
        // The upload screen finishes once the spot has been sent, and only then are its result and
        // toast checked.
        runUntil(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        // addressTitle is filled by the upload screen, so the expected toast is built from it
        // rather than written out.
        assertTrue(ShadowToast.showedToast("Spot uploadet: " + upload.addressTitle + "\n\nOpdaterer…"));
        // The upload's own intent is handed back to the capture screen as result data, and capture
        // then finishes.
        shadowOf(capture).receiveResult(upload.getIntent(), Activity.RESULT_OK, null);
        assertTrue(capture.isFinishing());
        screen.restart().resume(); // back on the spots screen, while the delta sync runs

        // the delta sync that follows brings the spot into the database and onto the spots screen's list
        runUntil(() -> count("spot_title = ?", "Rådhuset") == 1);
        // performClick returns true when a click listener ran, so each retry selects the list
        // panel again until the new title shows.
        runUntil(() -> spots.findViewById(R.id.spot_panel_list).performClick() && spotTitles(spots).contains("Rådhuset"));
        // The five earlier spots plus the new one make six.
        assertEquals(6, spotTitles(spots).size());
        // The new user has uploaded only this spot, so "Mine spots" holds just this one.
        assertEquals(Arrays.asList("Rådhuset"), spotTitles(openSpots(front, MINE).get()));
    }

    /** A gallery picture without a position, and an upload without a title, go no further. */
    @Test
    public void uploadNeedsPositionAndTitle() throws Exception {
        logIn("fotograf", "hemmelig", signUp("fotograf", "hemmelig"));
        CapturePicActivity capture = Robolectric.buildActivity(CapturePicActivity.class).setup().get();
        // With a NaN position, picture writes no EXIF GPS tags, so there is nothing to place the
        // spot with.
        pickFromGallery(capture, picture(Double.NaN, Double.NaN));
        assertEquals(app.getString(R.string.geo_location_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(capture).getNextStartedActivity());

        UploadPictureActivity upload = pickFromGallery(capture, picture(55.6402, 12.0855));
        // No title is typed before the upload button is pressed.
        upload.findViewById(R.id.spot_upload).performClick();
        assertEquals(app.getString(R.string.name_spot), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog()); // no "creating spot" request
        assertFalse(upload.isFinishing());
    }

    /** Upload asks a logged-out user to log in; the login's result fetches everything again. */
    @Test
    public void uploadAsksForLoginThenRefetches() throws Exception {
        SpotActivity spots = Robolectric.buildActivity(SpotActivity.class,
                new Intent(app, SpotActivity.class).putExtra("spotCatPos", ALL)).setup().get();
        spots.findViewById(R.id.spot_panel_upload).performClick();
        IntentForResult login = shadowOf(spots).getNextStartedActivityForResult();
        assertEquals(LoginFacebookActivity.class.getName(), login.intent.getComponent().getClassName());

        // The login screen is never run; its result is handed to the spots screen directly, which
        // must then start GetContentActivity with justFetch set.
        shadowOf(spots).receiveResult(login.intent, Activity.RESULT_OK, null);
        IntentForResult fetch = shadowOf(spots).getNextStartedActivityForResult();
        assertEquals(GetContentActivity.class.getName(), fetch.intent.getComponent().getClassName());
        assertTrue(fetch.intent.getBooleanExtra("justFetch", false));
    }

    // ---------------------------------------------------------------- helpers

    /** Expands the front page's spot head and picks the category at pos. */
    private ActivityController<SpotActivity> openSpots(Activity front, int pos) {
        // Index i is used across all three lists, which relies on each head having exactly one
        // text, one image and one container, found in the same tree order.
        List<View> titles = all(front.getWindow().getDecorView(), R.id.fp_head_text);
        List<View> lists = all(front.getWindow().getDecorView(), R.id.fp_head_item_container);
        List<View> images = all(front.getWindow().getDecorView(), R.id.fp_head_image);
        for (int i = 0; i < titles.size(); i++) {
            if (((TextView) titles.get(i)).getText().toString().equals(front.getString(R.string.spot_capital))) {
                images.get(i).performClick();
                AdapterView<?> cats = (AdapterView<?>) lists.get(i);
                // The category is clicked with the adapter's own id for pos, as a real tap would
                // pass.
                cats.performItemClick(null, pos, cats.getAdapter().getItemId(pos));
                // The start is only recorded by Robolectric, so the test builds SpotActivity from
                // that intent. It returns the controller so callers can drive its lifecycle, as
                // galleryPictureIsUploadedAsNewSpot does.
                Intent started = shadowOf(front).getNextStartedActivity();
                assertEquals(SpotActivity.class.getName(), started.getComponent().getClassName());
                return Robolectric.buildActivity(SpotActivity.class, started).setup();
            }
        }
        // This is reached when no head's text equals the spot_capital string.
        throw new AssertionError("no spot head on the front page");
    }

    private SpotInfoActivity openSpot(SpotActivity spots, long spotId) {
        ListView list = spots.findViewById(R.id.spot_listview);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row is matched by adapter id rather than position, so a change in list order
            // doesn't matter.
            if (adapter.getItemId(i) == spotId) {
                list.performItemClick(row(list, i), i, spotId);
                return (SpotInfoActivity) next(spots);
            }
        }
        throw new AssertionError("spot " + spotId + " not listed");
    }

    /** The titles of the spot rows the spots screen's list shows. */
    private static List<String> spotTitles(SpotActivity spots) {
        ListView list = spots.findViewById(R.id.spot_listview);
        // Calling this while another panel, such as the map, is shown fails here rather than
        // reading a hidden list.
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // Rows whose item_root is not visible are skipped, so they don't add empty titles.
            if (row.findViewById(R.id.item_root).getVisibility() == View.VISIBLE) {
                titles.add(text(row, R.id.spot_title));
            }
        }
        return titles;
    }

    private static List<String> commentTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        // The adapter check returns an empty list before the comments have loaded, so runUntil
        // conditions can call this early.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(text(row(list, i), R.id.commentText));
        }
        return texts;
    }

    /** The gallery returns uri for the chooser that "choose picture" opens; the upload screen it leads to. */
    private UploadPictureActivity pickFromGallery(CapturePicActivity capture, File picture) {
        capture.findViewById(R.id.spot_choose_image_button).performClick();
        IntentForResult chooser = shadowOf(capture).getNextStartedActivityForResult();
        // The chooser start is also recorded in the plain started-activity list; taking it out
        // here keeps peekNextStartedActivity below from mistaking the chooser for the upload
        // screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(capture).getNextStartedActivity().getAction());
        // The field is static and must be set before the provider is queried; each call replaces
        // the previous picture.
        Gallery.file = picture;
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(capture).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent started = shadowOf(capture).peekNextStartedActivity();
        // peek leaves the start in place for next to take; null means no upload screen opened, as
        // for a picture without a position.
        return started == null ? null : (UploadPictureActivity) next(capture);
    }

    /** A JPEG photo, with GPS position unless lat is NaN. */
    private File picture(double lat, double lon) throws Exception {
        // nanoTime gives each call a new file name, so a later picture never overwrites one an
        // earlier screen may still read.
        File file = new File(app.getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366AA);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (!Double.isNaN(lat)) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // The references are fixed to N and E, so only positive latitudes and longitudes are
            // written correctly; the values used here are positive.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lon));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            exif.saveAttributes();
        }
        return file;
    }

    /** Degrees as EXIF's degrees/minutes/seconds rationals. */
    private static String dms(double degrees) {
        // Worked example for 55.6402: d = 55 and 0.6402 × 60 = 38.412, so m = 38. Then 0.412 × 60
        // = 24.72 seconds, stored as 24720/1000, giving "55/1,38/1,24720/1000".
        int d = (int) degrees, m = (int) ((degrees - d) * 60);
        return d + "/1," + m + "/1," + Math.round(((degrees - d) * 60 - m) * 60 * 1000) + "/1000";
    }

    /** The gallery's MediaStore: every image is the one file. */
    public static class Gallery extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider itself, so the file can't
         * be handed over through a constructor.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uri, projection, selection and order are all ignored. The single _data column holds
            // the file path, the MediaStore column that gives an image's file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{file.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the JPEG type, matching what picture writes.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private int count(String selection, String arg) {
        // This counts rows in the app's Spots table through its content uri; runUntil polls it to
        // wait for the sync.
        Cursor c = app.getContentResolver().query(new Spots().getContentUri(), null, selection, new String[]{arg}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row each time, so a row read here
        // is never a recycled view of another position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view covers the whole window, not just the content view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<View> all(View view, int id) {
        List<View> found = new ArrayList<>();
        // The node is added before its children, so results come out in tree order, which
        // openSpots relies on to pair up its lists.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }
}
