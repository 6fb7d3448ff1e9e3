/*
 * Sets up the Roskilde branch of the culture app by filling static settings inherited from
 * CultureApplication when the class is first loaded. The static block sets service endpoints and
 * keys, registers the sync permissions, and sets map coordinates and feature switches. It then
 * calls frontPageItems to build the front-page category lists. These are resource-id arrays, spot
 * categories, an action for the free category, and one invitations tile that either opens the
 * invitations screen or starts a login.
 */
package selrolor.kultur.branch;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.util.HashMap;

import selrolor.kultur.datamanagers.SyncManager;
import selrolor.kultur.frontpage_promotion.FrontPageFullScrollable;
import selrolor.kultur.invitations.InvitationsActivityNew;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.main.CustomCategory;
import selrolor.kultur.main.LoginFacebookActivity;
import selrolor.kultur.roskilde.R;
import selrolor.kultur.spots.SpotCategory;

public class RoskildeApplication extends CultureApplication {

    static {
        // Runs once when the class is initialized, which happens before any instance exists, so
        // every value here is in place before onCreate runs.
        FLURRY_KEY = "YOUR_FLURRY_KEY";
        FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
        WEBSERVICE_URL = "https://backend.example/MIPlatformBackend/plugins/roskildekultur/json";
        ORGANISER_URL_PREFIX = "http://www.kultunaut.dk/perl/sted/type-roskilde3/nr-";
        MORE_URL_PREFIX = "http://www.kultunaut.dk/perl/arrmore/type-nynaut?ArrNr=";
        setupSyncVariables();

        PLACE_LATITUDE = 55.641852;
        PLACE_LONGITUDE = 12.087965;
        PLACE_ZOOM = 12;

        MIXIN_MYLIST_TO_INVITES = true;
        NOTIFICATION_START_CLASS = FrontPageFullScrollable.class;
        // Builds all category arrays, the injected action map and the custom tile in one pass.
        frontPageItems();

        // Eight consecutive category ids, 2032 through 2039.
        EXCLUDED_CATEGORIES = new int[]{2032, 2033, 2034, 2035, 2036, 2037, 2038, 2039};
        LOOP_ICON = true;
        PROFILE_BANNER = true;
        FACEBOOK_LOGIN = true;
        LONG_EVENTS = true;
        MOVIES_EXCLUDED_DEFAULT = true;
    }

    /**
     * Adds nothing to the base start-up, because the branch settings were already written by the
     * static block.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Registers the trigger permission name first and the reset permission name second.
     */
    private static void setupSyncVariables() {
        SyncManager.setPermission("selrolor.kultur.roskilde.TRIGGER_ALARM", "selrolor.kultur.roskilde.RESET_ALARM");
    }

    private static void frontPageItems() {
        // The place strings and images each hold 13 entries in the same order, for example index 1
        // is spillesteder in one and sted_spillesteder in the other, so adding a category means
        // adding to both at the same position.
        PLACE_CAT_STRINGS = new int[]{
                R.string.alle, R.string.spillesteder,
                R.string.biblioteker, R.string.gr_nne_omr_der,
                R.string.legepladser, R.string.kultursteder,
                R.string.museer, R.string.gallerier,
                R.string.offentlig_kunst, R.string.sv_mmehaller,
                R.string.attraktioner, R.string.indend_rs_idr_tsanl_g,
                R.string.udend_rs_idr_tsanl_g

        };
        PLACE_CAT_IMAGES = new int[]{
                R.drawable.steder_alle, R.drawable.sted_spillesteder,
                R.drawable.sted_bibliotek, R.drawable.sted_groenneomraader,
                R.drawable.sted_legepladser, R.drawable.sted_kultursted,
                R.drawable.sted_museer, R.drawable.sted_gallerier,
                R.drawable.public_art, R.drawable.sted_svommehaller,
                R.drawable.sted_attraktion, R.drawable.inside_sport,
                R.drawable.sted_idraetsanlaeg

        };

        // The event arrays follow the same scheme with 11 entries each.
        EVENT_CAT_STRINGS = new int[]{
                R.string.alle, R.string.gratis_category,
                R.string.unge, R.string.musik,
                R.string.udstilling, R.string.teater,
                R.string.foredrag, R.string.film,
                R.string.friluftsliv, R.string.sport,
                R.string.events
        };
        EVENT_CAT_IMAGES = new int[]{
                R.drawable.kalender_alle, R.drawable.gratis_events,
                R.drawable.kalender_ung, R.drawable.kalender_musik,
                R.drawable.kalender_udstilling2, R.drawable.kalender_teater2,
                R.drawable.kalender_foredrag, R.drawable.kalender_film,
                R.drawable.kalender_friluftsliv2, R.drawable.kalender_friluftsliv,
                R.drawable.kalender_events
        };

        AGE_STRINGS = new int[]{
                R.string._ldre,
                R.string.b_rn
        };
        AGE_IMAGES = new int[]{
                R.drawable.kalender_senior,
                R.drawable.kalender_boern
        };

        SPOT_CATEGORIES = new SpotCategory[]{
                new SpotCategory (true, -1, R.string.mine_spots,R.drawable.spoton_myspots),
                new SpotCategory (false, -1, R.string.alle_spots, R.drawable.spoton_streetart2)};

        // Keyed by string resource id: R.string.gratis_category is also the second entry of
        // EVENT_CAT_STRINGS, so that event category carries the "freeOnly" action.
        injectedCategoryActions = new HashMap<Integer, String>();
        injectedCategoryActions.put(R.string.gratis_category, "freeOnly");

        // Invitations tile: opens the invitations if logged in, otherwise asks for a login first
        CustomCategory cat = new CustomCategory(R.string.invitations_capital,
                R.drawable.menu_settings,
                R.drawable.invite_theme_semi_trans,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Both branches use the static FrontPageFullScrollable.instance as intent
                        // context and launcher, so a click needs that field to hold the live front
                        // page.
                        if (isLoggedIn()) {
                            Intent intent = new Intent(FrontPageFullScrollable.instance,
                                    InvitationsActivityNew.class);
                            intent.putExtra("tab_open", "invites");
                            FrontPageFullScrollable.instance.startActivity(intent);
                        } else {
                            Intent intent = new Intent(FrontPageFullScrollable.instance,
                                    LoginFacebookActivity.class);
                            // loginPurpose is set before the login starts, so it is in place when
                            // the result for REQUIRES_LOGIN_INTENT comes back.
                            FrontPageFullScrollable.loginPurpose = FrontPageFullScrollable.LOGIN_PURPOSE_KALENDAR;
                            FrontPageFullScrollable.instance.startActivityForResult(intent,
                                    FrontPageFullScrollable.REQUIRES_LOGIN_INTENT);
                        }
                        // Logs in both branches after the screen has been started, and calls
                        // isLoggedIn again instead of reusing the earlier result.
                        Log.v("Jordan", "Handling click, is logged in?  " + CultureApplication.isLoggedIn());
                    }
                });
        // CUSTOM_CATEGORIES holds only this one tile.
        cat.position = CustomCategory.Position.LAST;
        CUSTOM_CATEGORIES = new CustomCategory[]{cat};

    }
}
