package selrolor.kultur.datatables;

import android.provider.BaseColumns;

/**
 * Key names for KeyStore rows. Renaming one orphans values already stored under the old string,
 * which is why spellings such as "udpated" must stay.
 */
public class CultureKeys implements BaseColumns {
	public static final String USERNAME = "culture_username";
	public static final String PASSWORD = "culture_password";
	public static final String SESSION_KEY = "culture_session_key";
	public static final String USER_ID = "culture_user_id";
	public static final String EVENTS_LAST_UPDATED = "events_last_udpated";
	public static final String PLACES_LAST_UPDATED = "places_last_udpated";
	public static final String LAST_DATABASE_UPDATE = "last_database_update";
	public static final String UPDATE_NOTIFICATION_TIMECODE = "DO_NOT_NOTIFY";
	/**
	 * Read by setupNextUpdate as decimal strings. When either key is absent, the -1 fallback
	 * applies, and -1 for both means no sync is scheduled.
	 */
	public static final String SYNC_HOUR = "sync_hour";
	public static final String SYNC_MINUTE = "sync_minute";
	public static final String CLOUD_ID = "CLOUD_ID";
	public static final String TS_INVITATIONS_LAST_SEEN_IN_SECONDS = "TS_INVITATIONS_LAST_SEEN";
	public static final String FACEBOOK_ACCESS_TOKEN = "culture_facebook_access_token";
	public static final String FACEBOOK_USER_ID = "culture_facebook_user_id";
	public static final String ALL_LAST_UPDATED = "all_last_updated";
	public static final String SPECIAL_HACK_COMPLETE = "roskilde_hack_complete";
	
	public static final String HELP_PLACES="HELP_STEDER";
	public static final String HELP_SCROLL="HELP_SCROLL";
	public static final String HELP_AUTOLOGIN="HELP_AUTOLOGIN";
	public static final String HELP_AUTOLOGIN_USER="HELP_AUTOLOGIN_USER";
	public static final String HELP_FIRST_ENTRY="HELP_FIRST_ENTRY";
	public static final String HELP_CALENDAR="HELP_CAL";
	public static final String HELP_INVITES="HELP_INVITES";
	public static final String HELP_MY_SPOTS="HELP_MY_SPOTS";
	public static final String HELP_ALL_SPOTS="HELP_ALL_SPOTS";
	public static final String HELP_FRITID_SPOTS="HELP_FRI_SPOTS";
	public static final String HELP_TOPIC_SPOTS="HELP_TOPIC_SPOTS";
    public static final String HELP_FUTURE_SPOTS="HELP_FUTURE_SPOTS";
	public static final String HELP_SLAGELSE_SPOTS="HELP_SLAGELSE_SPOTS";
    public static final String HELP_EXTERNAL_LINK = "HELP_EXTERNAL_LINK";

    public static final String FLING_ICON="FLING_ICON";
    public static final String PUSH_ACTIVE="PUSH_ACTIVE";
    public static final String EXCLUDE_ACTIVE="EXCLUDE_ACTIVE";
    public static final String EXCLUDE_WORSHIP="EXCLUDE_WORSHIP";
	
	/**
	 * The stored key is the string "0", so no other key may use that value.
	 */
	public static final String FIRST_SETUP_DONE="0";
	public static final String LETTER_ON_FONTPAGE = "LETTER_ON_FONTPAGE";
}
