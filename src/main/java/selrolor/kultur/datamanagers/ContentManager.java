/*
 * Downloads culture data from a server and mirrors it into content-provider tables.
 * retrieveCultureData starts a JSONTask with this object as its listener. Through that listener
 * this class builds the request in getRequestObject, writes the response through the static parse
 * methods in parseResultInBackground, then shows a toast or notification in parseResult. The parse
 * methods work in one of two modes. With firstRun they wipe a table and bulk-insert the rows.
 * Otherwise they update each row by its server id and insert it when no row matched. requestTime
 * is the one piece of state shared between building the request and storing the result.
 */
package selrolor.kultur.datamanagers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import selrolor.kultur.datatables.ArticleModel;
import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.EventCategoryIds;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.datatables.KeyStore;
import selrolor.kultur.datatables.PlaceCategories;
import selrolor.kultur.datatables.Places;
import selrolor.kultur.datatables.SpotImages;
import selrolor.kultur.datatables.Spots;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.visitgentofte.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentManager implements JSONCallBackListener{
	/**
	 * Used for KeyStore reads and writes, the content resolver, broadcasts and toasts.
	 */
	Context mContext = null;

	/**
	 * When true, a successful sync may post a notification, still subject to ShouldNotifyToday.
	 */
	boolean notification = false;

	/**
	 * Table descriptors shared by the static parse methods; only their content URIs are used here.
	 */
	static final Events eventsTable = new Events();
	static final Places placesTable = new Places();
	static final Spots spotsTable = new Spots();
	static final SpotImages spotImagesTable = new SpotImages();
	static final EventCategories eventCategoriesTable = new EventCategories();
	static final PlaceCategories placeCategoriesTable = new PlaceCategories();
	static final EventCategoryIds eventCategoryIdsTable = new EventCategoryIds();
	static final ArticleModel articleModelTable = new ArticleModel();

	private int getOnlyType = -1;
	/** When the GET_ALL request was built; stored as all_last_updated once its result is stored. */
	private long requestTime;

	/**
	 * The notification flag is fixed per instance, so callers wanting a silent sync create a
	 * separate ContentManager.
	 */
	public ContentManager(Context ctx, boolean notification){
		this.mContext = ctx;
		this.notification = notification;
	}

	/**
	 * This class only ever issues the combined GET_ALL request; the per-type ids are built by
	 * getRequestObject but never started here.
	 */
	public void retrieveCultureData(){
		JSONTask jTask = new JSONTask(this, false, GET_ALL);
		jTask.execute();
	}

	/**
	 * parseResultInBackground only handles GET_ALL, so a result for any other id stores nothing
	 * and just yields the initial message.
	 */
	public static final int GET_PLACE_CATEGORIES = 1;
	public static final int GET_PLACES = 2;
	public static final int GET_EVENT_CATEGORIES = 3;
	public static final int GET_EVENTS = 4;
	public static final int GET_SPOTS = 5;
	public static final int GET_ALL = 999;

	/**
	 * Activty specific way to retrieve the JSON object for the server request.
	 * @return Request or Null
	 */
	@Override
	public JSONObject getRequestObject(int processID) {
		JSONObject result = new JSONObject();

		try {
			switch (processID) {
			case GET_PLACE_CATEGORIES:
				result.put("action", "placeCategories");
				result.put("deviceId", CultureApplication.deviceId);
				break;
			case GET_PLACES:{
				// "-1" means no earlier sync, so no timestamp is sent and the server is asked for
				// everything; the key keeps its spelling as stored.
				long lastUpd = Long.parseLong(KeyStore.getValue("places_last_udpated", "-1", mContext));
				if(lastUpd!=-1){
					result.put("timestamp_updated_last", lastUpd+"");
				}
				// The new timestamp is saved when the request is built, not after its result has
				// been stored.
				KeyStore.putValue("places_last_udpated", System.currentTimeMillis()+"", mContext);
				ContentValues vals = new ContentValues();
				vals.put("keystore_object", System.currentTimeMillis()+"");
				vals.put("keystore_key","places_last_udpated");
				
				final String USERNAME_KEY = "culture_username";
				final String PASSWORD_KEY = "culture_password";

				String username = KeyStore.getValue(USERNAME_KEY, "", mContext);
				String password = KeyStore.getValue(PASSWORD_KEY, "", mContext);

				// Credentials are sent only when both are non-empty; one without the other sends
				// neither.
				if(!username.equals("") && !password.equals("")) {
					result.put("username", username);
					result.put("password", password);
				}

				result.put("action", "places");
				result.put("deviceId", CultureApplication.deviceId);		
				break; 
			}
			case GET_EVENT_CATEGORIES:
				result.put("action", "eventCategories");
				result.put("deviceId", CultureApplication.deviceId);		
				break;
			case GET_EVENTS:{
				// Same incremental scheme as places, under its own key, again saved when the
				// request is built.
				long lastUpd = Long.parseLong(KeyStore.getValue("events_last_udpated", "-1", mContext));
				if(lastUpd!=-1){
					result.put("timestamp_updated_last", lastUpd+"");
				}
				KeyStore.putValue("events_last_udpated", System.currentTimeMillis()+"", mContext);
				
				final String USERNAME_KEY = "culture_username";
				final String PASSWORD_KEY = "culture_password";

				String username = KeyStore.getValue(USERNAME_KEY, "", mContext);
				String password = KeyStore.getValue(PASSWORD_KEY, "", mContext);

				if(!username.equals("") && !password.equals("")) {
					result.put("username", username);
					result.put("password", password);
				}

				result.put("action", "events");
				result.put("deviceId", CultureApplication.deviceId);		
			}
			break;
			// Unlike the per-type cases, the time is only remembered in requestTime here;
			// parseResultInBackground writes it to all_last_updated after the five sections have
			// been read.
			case GET_ALL:
				result.put("action", "all");

				// A stored value that is not a number makes parseLong throw, which is caught below
				// and turns the request into null.
				long lastUpd = Long.parseLong(KeyStore.getValue("all_last_updated", "-1", mContext));
				if(lastUpd!=-1){
					result.put("timestamp_updated_last", lastUpd+"");
				}
				// Taken before the request is sent, so changes made on the server while it is in
				// flight fall after this timestamp and are fetched again next time.
				requestTime = System.currentTimeMillis();
				
				final String USERNAME_KEY = "culture_username";
				final String PASSWORD_KEY = "culture_password";

				String username = KeyStore.getValue(USERNAME_KEY, "", mContext);
				String password = KeyStore.getValue(PASSWORD_KEY, "", mContext);

				if(!username.equals("") && !password.equals("")) {
					result.put("username", username);
					result.put("password", password);
				}

				result.put("deviceId", CultureApplication.deviceId);		
				break;
			}
		} catch (Exception e) {
			// Any failure, whether from JSON puts or from parsing a stored timestamp, logs and
			// returns null instead of a partial request.
			Log.e("JSON","ContentManager request",e);
			return null;
		}

		return result;
	}

	/**
	 * Handles the finished request on the main thread: resets the sync alarm
	 * on failure, otherwise notifies the user.
	 */
	@Override
	public void parseResult(JSONObject result, int processID, Object parsedResults) {
		// A null result means the request produced nothing, so the sync alarm is reset via
		// broadcast for SyncManager to handle.
		if(result == null){
			Intent intent = new Intent();
			intent.setAction(SyncManager.BROADCAST_ACTION_RESET_ALARM);
			mContext.sendBroadcast(intent);
		}else{
			// Results are parsed by parseResultInBackground()
			if(notification){
				// Do not create a notification if user does not want to be notified today
				if(ShouldNotifyToday()){
					SyncManager.createNotification(mContext);
				}
			}
			// The cast matches parseResultInBackground, which returns a String.
			Toast.makeText(mContext, (String)parsedResults, Toast.LENGTH_SHORT).show();
		}
		// Cleared in both branches, whether or not the sync succeeded.
		KeyStore.putValue("LETTER_ON_FONTPAGE", null, mContext);
	}

	/**
	 * Tests wether a notification should be created now.
	 * @return true if a notification should be created now, false if not.
	 */
	private boolean ShouldNotifyToday() {
		// The setting is stored as a numeric string code from 0 to 8; a non-numeric value makes
		// parseInt throw.
		int isNotify = Integer.parseInt(KeyStore.getValue("DO_NOT_NOTIFY", "0",mContext));
		Time now = new Time();
		now.setToNow();
		// Time.weekDay counts 0 for Sunday through 6 for Saturday, so codes 2 to 7 match weekDay
		// code minus one and code 8 matches 0; for example code 5 on a Thursday (weekDay 4)
		// returns true.
		int dayOfWeek = now.weekDay;

		switch (isNotify) {
		case 0: // always
			return true;
		case 1: // never
			return false;
		case 2: // only monday			
			if(dayOfWeek==1) return true;
			else return false;
		case 3: // only tuesday
			if(dayOfWeek==2) return true;
			else return false;
		case 4: // only wednesday
			if(dayOfWeek==3) return true;
			else return false;
		case 5: // only thursday
			if(dayOfWeek==4) return true;
			else return false;
		case 6: // only friday
			if(dayOfWeek==5) return true;
			else return false;
		case 7: // only saturday
			if(dayOfWeek==6) return true;
			else return false;
		case 8: // only sunday
			if(dayOfWeek==0) return true;
			else return false;
		// Any code outside 0 to 8 suppresses the notification.
		default:
			return false;
		}
	}

	/**
	 * Converts degrees to radians.
	 * @param deg in degrees
	 * @return the angle in radians
	 */
	public static double deg2rad(double deg) {
		// For example 180 degrees gives PI and 90 gives PI/2; the parse methods use this to store
		// sine and cosine of coordinates.
		return (deg * Math.PI / 180.0);
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * Background thread overriding of raw result parsing so could take however long it needs
	 * @param result raw object from the server
	 * @param processID identifier for the request
	 * @return String message for the user toast.
	 */
	@Override
	public Object parseResultInBackground(JSONObject result, int processID) {

		// This is just so we don't need to call getContentResolver over and again
		ContentResolver resolver = mContext.getContentResolver();
		// This message is never replaced, so the toast shows the same text whether or not parsing
		// succeeded.
		String resultMessage = getContext().getString(R.string.content_updates_initial_message);

		switch (processID) {
		case GET_ALL:
			try {
				// Sections are parsed in a fixed order: event categories, place categories,
				// places, events, spots. A missing section key throws, skips the remaining
				// sections and skips saving the timestamp.
				JSONObject eventCategories = result.getJSONObject("eventCategories");
				JSONArray eventCategoriesArray = eventCategories.getJSONArray("categories");
				// firstRun is false here, so every parser runs in update-or-insert mode against
				// existing rows.
				parseEventCategories(eventCategoriesArray, resolver, false);

				JSONObject placeCategories= result.getJSONObject("placeCategories");
				JSONArray placeCategoriesArray = placeCategories.getJSONArray("categories");
				parsePlaceCategories(placeCategoriesArray, resolver, false);

				JSONObject places = result.getJSONObject("places");
				JSONArray placesArray = places.getJSONArray("places");			
				parsePlaces(placesArray, resolver, false);	
				
				JSONObject events = result.getJSONObject("events");
				JSONArray eventsArray = events.getJSONArray("events");
				parseEvents(eventsArray, resolver, false);

				JSONObject spots = result.getJSONObject("spots");
				JSONArray spotsArray = spots.getJSONArray("spots");
				parseSpots(spotsArray, resolver, false);
				// The parse methods' boolean results are not checked; the timestamp is saved even
				// when one of them returned false after catching its own error.
				KeyStore.putValue("all_last_updated", requestTime+"", mContext);
			} catch (Exception ex) {
				Log.e("JSON","ContentManager result",ex);
			}
			break;
		}

		return resultMessage;
	}


	public static String getDate(long milliSeconds)
	{
		// Formats in the device's default time zone, with the day before the month in the output.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-dd-MM HH:mm");
		TimeZone tz = TimeZone.getDefault();
		sdf.setTimeZone(tz);

		return sdf.format(milliSeconds);
	}
	/**
	 * Uses UTC so that a millisecond count measured from midnight prints as a clock time; for
	 * example 36000 seconds times 1000 prints "kl. 10:00".
	 */
	private static String getTime(long milliSeconds)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		TimeZone tz = TimeZone.getTimeZone("UTC");
		sdf.setTimeZone(tz);

		String date = sdf.format(milliSeconds);
		return "kl. "+date;
	}
	/**
	 * UTC has no offset, so this returns 0 for every instant.
	 */
	private static int getTimeOffset(long milliSeconds)
	{
		TimeZone tz = TimeZone.getTimeZone("UTC");

		return tz.getOffset(milliSeconds);
	}
	/**
	 * Two formats are handled, chosen by CultureApplication.NOT_FROM_KULTUNAUT. One expands
	 * occasion schedules into one row per dated occurrence. The other stores one row per event
	 * with its given start and end timestamps. Returns false on any exception, and rows written
	 * before the failure stay in place.
	 */
	public static boolean parseEvents(JSONArray result, ContentResolver cProvider, boolean firstRun){
		Log.i("DEBUG", "parseEvents");
		try {		
			ContentValues cValue = new ContentValues();
			ContentValues[] values = null;

			// values is only filled in the second format and only bulk-inserted when
			// NOT_FROM_KULTUNAUT is false.
			if(firstRun){
				values = new ContentValues[result.length()];
				cProvider.delete(eventsTable.getContentUri(), null, null);
			}
			ContentValues args = new ContentValues();

			args.put("event_is_new", false);

			// Clears the new flag on every row first, so afterwards only rows inserted in this run
			// (flagged below) count as new.
			cProvider.update(eventsTable.getContentUri(), args, null, null);

			int updates;
			int inserts = 0;
			int updts = 0;
			for(int i = 0; i<result.length(); i++) {
				cValue = new ContentValues();
				JSONObject jEvent = result.getJSONObject(i);
				if(CultureApplication.NOT_FROM_KULTUNAUT){
					JSONArray occasions = jEvent.optJSONArray("occasions");
					JSONArray categoryIds = jEvent.optJSONArray("categoryids");

					final long id = jEvent.optLong("id");

					String title = jEvent.optString("title");
					String text = jEvent.optString("text");
					String price_text = jEvent.optString("price_text");
					final int starrings = jEvent.optInt("starred_amount");
					final boolean starred = jEvent.optBoolean("favorite");
					final long timestampCreated = jEvent.optLong("timestamp_created");

					final long timestampModified = jEvent.optLong("timestamp_modified");
					final long timestampDeleted = jEvent.optLong("timestamp_deleted");
					final String image_url = jEvent.optString("image_url");					
					final boolean promoted = jEvent.optBoolean("promoted");
					final String ticket_url = jEvent.optString("ticket");
					final String more_url = jEvent.optString("link");
					Long parent_id = jEvent.optLong("placeid");
					
					// An embedded place object replaces placeid with the local id that
					// addFromPlace finds or creates.
					if(jEvent.has("place") && jEvent.optJSONObject("place")!=null){
						Log.v("Orvil","Event place"+jEvent.getJSONObject("place").toString());
						parent_id = addFromPlace(cProvider,jEvent.getJSONObject("place"));
					}

					final String type = "dummyvalue";

					// All stored occurrences of this event are removed and regenerated from its
					// occasions, so this format ignores firstRun and the deletion timestamp.
					cProvider.delete(eventsTable.getContentUri(), "event_event_id = ?", new String[] { id + "" });

					long cat_id = -1;
					if(categoryIds!=null)
					{
						// Only the first category becomes event_cat_id; an empty categoryids array
						// makes getInt throw and aborts the whole method.
						cat_id = categoryIds.getInt(0);
					}
					if(occasions!=null){
						for (int k = 0; k < occasions.length(); k++) {
							JSONObject occasion = occasions.getJSONObject(k);
							// An occasion that has its own id overrides the place id used as the
							// parent for its rows.
							if(occasion.has("id")) parent_id = occasion.optLong("id");
							long start_date = occasion.optLong("start_date");
							long end_date= occasion.optLong("end_date");
							final long start_time = occasion.optLong("start_time_of_day_seconds");
							long end_time = occasion.optLong("end_time_of_day_seconds");
							long timeSpan = (end_date-start_date);

							// Whole days only
							double numDays =(timeSpan/86400000l);

							// For example 10 days gives ceil(10/7) = 2, and the loop below then
							// runs over weeks 0, 1 and 2.
							int numWeeks = (int)Math.ceil(numDays/7f);
							String time = getTime(start_time*1000);
							JSONArray weekDays = occasion.optJSONArray("weekdays");

							// The CET calendar finds the weekday of the start date and whether the
							// start and end dates fall in summer time.
							TimeZone tz = TimeZone.getTimeZone("CET");
							Calendar c = Calendar.getInstance(tz);
							c.clear();
							c.setTimeInMillis(start_date);	
							Date d1 = c.getTime();

							// Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, and the
							// payload's weekdays are compared against these values.
							final int start_week_day = c.get(Calendar.DAY_OF_WEEK);
							c.setTimeInMillis(end_date);	
							Date d2 = c.getTime();

							c.get(Calendar.DAY_OF_WEEK);

							boolean isDaylightSavingTime = tz.inDaylightTime(d1);
							boolean isDaylightSavingTime2 = tz.inDaylightTime(d2);

							// The period starts in summer time and ends in winter time
							boolean daySavingCrossed = false;
							// Only a period that starts in summer time and ends in winter time
							// gets the one-hour shift applied below.
							if(isDaylightSavingTime && !isDaylightSavingTime2){
								
								daySavingCrossed = true;
							}

							for(int j = 0; j <= numWeeks; j++){
								for(int l = 0; l < weekDays.length();l++){
									int week_day = weekDays.optInt(l);

									// In the first week, weekdays before the start weekday are
									// skipped because they would fall before start_date; Sunday is
									// kept because it is mapped forward below.
									if(week_day >= start_week_day || (j!=0) || week_day == Calendar.SUNDAY){

										int distCurrentCurrent;

										// Sunday is the lowest Calendar value, so it is moved to
										// the Sunday after the start; for example a Wednesday
										// start (4) gives 8 - 4 = 4 days ahead.
										if(week_day == Calendar.SUNDAY && start_week_day!= Calendar.SUNDAY){
											distCurrentCurrent = (8-start_week_day);
										}else
											distCurrentCurrent = (week_day-start_week_day);


										// Start is start_date plus the day distance, the time of
										// day in seconds times 1000, and j whole weeks; end uses
										// end_time the same way.
										long dateStart = (distCurrentCurrent*86400000l)+start_date+(start_time*1000)+j*604800000l;
										long dateEnd = (distCurrentCurrent*86400000l)+start_date+(end_time*1000)+j*604800000l;

										if(dateStart == dateEnd){
											// time belongs to the occasion, so once it is replaced
											// here the later occurrences of the same occasion keep
											// that text too.
											time = "Hela dagen";
										}

										// getTimeOffset works in UTC and returns 0, so these two
										// lines leave the values as they are.
										dateStart = dateStart-getTimeOffset(dateStart);
										dateEnd = dateEnd-getTimeOffset(dateStart);

										if(daySavingCrossed){
											c.setTimeInMillis(dateStart);
											Date d5 = c.getTime();
											isDaylightSavingTime = tz.inDaylightTime(d5);

											if(!isDaylightSavingTime){
												// Occurrences that fall outside summer time in a
												// period that started inside it are moved one hour
												// (3600000 ms) later.
												dateStart+=3600000l;
												dateEnd+=3600000l;
											}
										}


										// This break only leaves the weekday loop; the week loop
										// goes on, and later weeks stop at the same check.
										if(dateStart> end_date+86400000l)break;

										cValue.put("event_event_id", id);

										cValue.put("event_parent_place_id", parent_id);



										cValue.put("event_starrings", starrings);
										cValue.put("event_starred", starred);
										cValue.put("event_type", type);
										cValue.put("event_title", title);
										cValue.put("event_text", text);
										cValue.put("event_cat_id", cat_id);

										cValue.put("event_time_created", timestampCreated);
										cValue.put("event_time_modified", timestampModified);
										cValue.put("event_time_start", dateStart);
										cValue.put("event_time_end", dateEnd);
										cValue.put("event_time_string", time);
										cValue.put("event_price", -1);
										cValue.put("event_price_text", price_text);
										cValue.put("ticket_link", "");
										cValue.put("event_organizer_id", 1);
										cValue.put("event_organizer_title", "");
										cValue.put("event_type_id",1);

										cValue.put("read_or_unread", false);

										// optional fields which aren't in the json blob
										cValue.put("event_organizer_link", "");
										cValue.put("event_more_link", "");
										cValue.put("event_is_promoted", promoted);
										cValue.put("event_image_link", image_url);

										// These puts replace the empty defaults set for
										// ticket_link and event_more_link above, since
										// ContentValues keeps one value per key.
										cValue.put("ticket_link", ticket_url);
										cValue.put("event_more_link", more_url);
										cProvider.insert(eventsTable.getContentUri(), cValue);
										// A fresh ContentValues is needed so the next occurrence
										// does not share the map that was just inserted.
										cValue = new ContentValues();
									}
								}
							}
						}
					}
					if(categoryIds!=null){
						for(int m = 0; m < categoryIds.length(); m++){
							ContentValues citCategory = new ContentValues();
							citCategory.put("event_id", id); 
							citCategory.put("cat_id",  categoryIds.getLong(m));
							// Delete-then-insert keeps a single link row per event and category
							// pair across repeated syncs.
							cProvider.delete(eventCategoryIdsTable.getContentUri(), "event_id =? AND cat_id = ? ", 
									new String[] { id + "" , (categoryIds.getLong(m) + "")});
							cProvider.insert(eventCategoryIdsTable.getContentUri(), citCategory);	
							// Called once per category id, always for place id 0.
							addDefaultPlaceIfnecessary(cProvider, 0);
						}
					}

				}else{

					double price = -1;
					String price_text;
					cValue = new ContentValues();
					JSONObject jEventChild = result.getJSONObject(i);

					final long id = jEventChild.optLong("id");;
					final long placeid =jEventChild.optLong("placeid");;
					final int starrings = jEventChild.optInt("starred_amount");
					final boolean starred = jEventChild.optBoolean("favorite");
					final String type = jEventChild.optString("type");
					final String title = jEventChild.optString("title");
					final String text = jEventChild.optString("text");
					final long category = jEventChild.optLong("categoryid");
					final long type_id= jEventChild.optLong("typeid");;
					price = jEventChild.optDouble("price",-1.0);;
					price_text = jEventChild.optString("price_text");;
					final String timestring = jEventChild.optString("time");
					final long timestampCreated = jEventChild.optLong("timestamp_created");
					final long timestampModified = jEventChild.optLong("timestamp_modified");
					final long timestampDeleted = jEventChild.optLong("timestamp_deleted");
					final long timestampStart= jEventChild.optLong("timestamp_start");
					final long timestampEnd = jEventChild.optLong("timestamp_end");
					final String image_url = jEventChild.optString("image_url");

					final String organizer_title = jEventChild.optString("organizer");
					final long organizer_id = jEventChild.optLong("organizerid");
					final String ticket_url = jEventChild.optString("ticket");
					final String more_url = jEventChild.optString("link_more");
					final String organizer_link = jEventChild.optString("link_organizer");
					final boolean promoted = jEventChild.optBoolean("promoted");
					cValue.put("event_event_id", id);
					cValue.put("event_parent_place_id", placeid);					
					cValue.put("event_starrings", starrings);
					cValue.put("event_starred", starred);
					cValue.put("event_type", type);
					cValue.put("event_title", title);
					cValue.put("event_text", text);
					cValue.put("event_cat_id", category);


					cValue.put("event_time_created", timestampCreated);
					cValue.put("event_time_modified", timestampModified);
					cValue.put("event_time_start", timestampStart);
					cValue.put("event_time_end", timestampEnd);
					cValue.put("event_time_string", timestring);
					cValue.put("event_price", price);
					cValue.put("event_price_text", price_text);
					cValue.put("ticket_link", ticket_url);
					cValue.put("event_organizer_id", organizer_id);
					cValue.put("event_organizer_title", organizer_title);
					cValue.put("event_type_id",type_id);

					cValue.put("read_or_unread", false);

					// optional fields which aren't in the json blob
					cValue.put("event_organizer_link", organizer_link);
					cValue.put("event_more_link", more_url);
					cValue.put("event_is_promoted", promoted);	
					cValue.put("event_image_link", image_url);

					if(firstRun){
						values[i] = cValue; 
					}else{
						// optLong returns 0 for a missing key, so an event carrying neither
						// timestamp satisfies 0 >= 0 and is deleted.
						if(timestampDeleted >= timestampModified){
							cProvider.delete(eventsTable.getContentUri(), "event_event_id = ?", new String[] { id + "" });
						}else{
							// Update first and insert only when no row matched; only inserted
							// events carry the new flag.
							updates = cProvider.update(eventsTable.getContentUri(), cValue, "event_event_id = ?", new String[] { id + "" });
							System.out.println("updates: "+updates);
							if(updates==0){
								cValue.put("event_is_new", true);
								inserts++;
								cProvider.insert(eventsTable.getContentUri(), cValue);						
							}else{
								updts++;
							}
						}

					}
				}
			}



			if(firstRun && !CultureApplication.NOT_FROM_KULTUNAUT){ 
				cProvider.bulkInsert(eventsTable.getContentUri(), values);

				// We just don't want to mark all events as new
				ContentValues updateNew = new ContentValues();
				// After a first-run bulk insert no event is flagged as new.
				updateNew.put("event_is_new", false);

				cProvider.update(eventsTable.getContentUri(), updateNew, null, null);	
			}

			return true;

		} catch (Exception e) {
			Log.i("DEBUG", "events "+e);
			Log.e("CM","events",e);
			e.printStackTrace();

			return false;
		}		
	}

	/**
	 * Place rows are written in the same two modes as the other parsers. timestamp_created and a
	 * ratings array with at least five entries are required, and missing either aborts with false.
	 * Returns true only when every place was processed.
	 */
	public static boolean parsePlaces(JSONArray result, ContentResolver cProvider, boolean firstRun){
		try {				
			int updates;

			int inserts = 0;
			int updts = 0;

			ArrayList<ContentValues> listValues = new ArrayList<ContentValues>();

			if(firstRun){
				cProvider.delete(placesTable.getContentUri(), null, null);
			}

			for(int i = 0; i<result.length(); i++) {
				ContentValues cValue = new ContentValues();
				JSONObject jPlace = result.getJSONObject(i);
				final long id = jPlace.optLong("id");
				final long category = jPlace.optLong("categoryid");
				final String image_url = jPlace.optString("image_url");

				final double latitude = jPlace.optDouble("latitude");
				final String link_url = jPlace.optString("link");
				final double longitude = jPlace.optDouble("longitude");
				final String street = jPlace.optString("street");
				final String city = jPlace.optString("city");
				final int postcode = jPlace.optInt("postcode");
				final String tel = jPlace.optString("tel");
				final String email = jPlace.optString("email");
				final String text = jPlace.optString("text");
				final long timestampCreated = jPlace.getLong("timestamp_created");
				// Both timestamps default to -1, so a place carrying neither satisfies -1 >= -1
				// and is marked deleted below.
				final long timestampModified = jPlace.optLong("timestamp_modified",-1);
				final long timestampDeleted = jPlace.optLong("timestamp_deleted",-1);
				final String title = jPlace.optString("title");
				final boolean favorite = jPlace.optBoolean("favorite");

				final JSONObject accessibility = jPlace.optJSONObject("accessibility");
				//Access	
				if(accessibility!=null){ 
					String image_access = accessibility.optString("image_url");
					String title_access = accessibility.optString("title");
					String text_access = accessibility.optString("text");

					// The visible flag is only set when an accessibility object is present;
					// otherwise the column is left out of the row.
					cValue.put("place_access_visible", true);
					cValue.put("place_access_image", image_access);
					cValue.put("place_access_title", title_access);
					cValue.put("place_access_text", text_access);

				}	
				JSONArray ratings = jPlace.getJSONArray("ratings");

				cValue.put("place_cat_id", category);

				cValue.put("place_image_url", image_url);
				cValue.put("place_latitude", latitude);
				cValue.put("place_link_url", link_url);
				cValue.put("place_longitude", longitude );
				cValue.put("place_place_id", id);
				cValue.put("place_street", street);
				cValue.put("place_city", city);
				cValue.put("place_postcode", postcode);
				cValue.put("place_tel", tel);
				cValue.put("place_email", email);
				cValue.put("place_text", text);
				cValue.put("place_time_created", timestampCreated);
				cValue.put("place_time_modified", timestampModified);				
				cValue.put("place_title", title);
				cValue.put("place_favorite", favorite);

				// Five star-count buckets are read by position, from one star at index 0 to five
				// stars at index 4.
				cValue.put("place_ratings_one_star", ratings.getInt(0));
				cValue.put("place_ratings_two_star", ratings.getInt(1));
				cValue.put("place_ratings_three_star", ratings.getInt(2));
				cValue.put("place_ratings_four_star", ratings.getInt(3));
				cValue.put("place_ratings_five_star", ratings.getInt(4));


				// Sine and cosine of each coordinate in radians are stored next to the raw
				// degrees.
				cValue.put("place_sin_lat_rad", Math.sin(deg2rad(latitude)));

				cValue.put("place_sin_lon_rad", Math.sin(deg2rad(longitude)));
				cValue.put("place_cos_lat_rad", Math.cos(deg2rad(latitude)));
				cValue.put("place_cos_lon_rad", Math.cos(deg2rad(longitude)));
				if(firstRun){
					// Even on a first run, deleted places are inserted, carrying a modified time
					// of -1.
					if(timestampDeleted >= timestampModified) {
						cValue.put("place_time_modified", -1);
					}
					listValues.add(cValue);
				}else{
					if(timestampDeleted >= timestampModified){
						// Deleted places are kept, marked by a modified time of -1
						cValue.put("place_time_modified", -1);

						// A deleted place that is not yet stored is only updated, never inserted,
						// so no row is created for it.
						updates = cProvider.update(placesTable.getContentUri(), cValue, "place_place_id = ?", new String[] { id + "" });
					}else{
						updates = cProvider.update(placesTable.getContentUri(), cValue, "place_place_id = ?", new String[] { id + "" });
						if(updates==0){
							inserts++;
							cProvider.insert(placesTable.getContentUri(), cValue);
						}else{
							updts++;
						}
					}
				}

			}

			if(firstRun){

				ContentValues[] valArray = new ContentValues[listValues.size()];
				listValues.toArray(valArray);
				// All places are inserted in one bulkInsert after the loop, so any failure before
				// this point leaves the table wiped but empty.
				cProvider.bulkInsert(placesTable.getContentUri(), valArray);	
			}


			return true;


		} catch (Exception e) {
			Log.e("CM","places error",e);
			return false;
		}		
	}

	/**
	 * Writes spots and their images. Each spot needs an images array, and each image needs a
	 * ratings array with at least five entries. In update mode, spots are matched by spot_id and
	 * images by parent spot id plus URL.
	 */
	public static boolean parseSpots(JSONArray result, ContentResolver cProvider, boolean firstRun){
		try {				
			int updates;

			ContentValues eCatValues = new ContentValues();
			ContentValues[] values = null;
			ContentValues[] imageValues = null;
			if(firstRun){
				cProvider.delete(spotsTable.getContentUri(),null,null);
				cProvider.delete(spotImagesTable.getContentUri(),null,null);
				values = new ContentValues[result.length()];
			}
			int inserts = 0;
			int updts = 0;

			int inserts1 = 0;
			int updts1 = 0;

			for(int i = 0; i<result.length(); i++){
				eCatValues = new ContentValues();
				JSONObject jSpot = result.getJSONObject(i);

				long spot_id = jSpot.optLong("id");
				String title = jSpot.optString("title");
				final long modifiedTimestamp = jSpot.optLong("timestamp_modified");
				// The deleted timestamp defaults to -1 and the modified one to 0, so a spot with
				// neither timestamp is kept.
				final long deletedTimestamp = jSpot.optLong("timestamp_deleted",-1);
				final double lat = jSpot.optDouble("latitude");
				final double lon = jSpot.optDouble("longitude");

				eCatValues.put("spot_id", spot_id);
				eCatValues.put("spot_title", title);
				eCatValues.put("spot_lat", lat);
				eCatValues.put("spot_lon", lon);
				eCatValues.put("spot_modified", modifiedTimestamp);

				eCatValues.put("spot_sin_lat_rad", Math.sin(deg2rad(lat)));
				eCatValues.put("spot_sin_lon_rad", Math.sin(deg2rad(lon)));
				eCatValues.put("spot_cos_lat_rad", Math.cos(deg2rad(lat)));
				eCatValues.put("spot_cos_lon_rad", Math.cos(deg2rad(lon)));
				if(firstRun){
					values[i] = eCatValues;
				}else{
					if(deletedTimestamp >= modifiedTimestamp){
						cProvider.delete(spotsTable.getContentUri(), "spot_id = ?", new String[] { spot_id + "" });
						// continue skips this spot's images, so its image rows are neither added
						// nor removed here.
						continue;
					}else{
						updates = cProvider.update(spotsTable.getContentUri(), eCatValues, "spot_id = ?", new String[] { spot_id + "" });
						if(updates==0){
							inserts++;
							cProvider.insert(spotsTable.getContentUri(), eCatValues);
						}else{
							updts++;
						}
					}
				}
				JSONArray images = jSpot.getJSONArray("images");

				if(firstRun){
					// On a first run each spot gets its own image array, which is bulk-inserted at
					// the end of that spot's iteration.
					imageValues = new ContentValues[images.length()];
				}

				for(int j = 0; j < images.length(); j++){
					ContentValues rowValues = new ContentValues();	
					JSONObject image = images.getJSONObject(j);
					long imId = image.optLong("id");

					long uId = image.optLong("userid");
					String imUrl = image.optString("url");
					String uName = image.optString("username");

					long imTCreated = image.optLong("timestamp_created");
					// The key is read with this exact spelling, and an absent value gives 0.
					long imTmodfied = image.optLong("timestamp_modfied",0);
					String imTitle = image.optString("title");
					int categId = image.optInt("categoryid", -1);

					rowValues.put("spot_image_id_number", imId);
					rowValues.put("spot_user_id_for_image", uId);
					rowValues.put("spot_image_parent_id", spot_id);
					rowValues.put("spot_user_name_for_image", uName);
					rowValues.put("spot_time_created", imTCreated);
					rowValues.put("spot_time_modified", imTmodfied);
					rowValues.put("spot_image_title", imTitle);
					rowValues.put("spot_image_url", imUrl);

					JSONArray ratings = image.getJSONArray("ratings");

					rowValues.put("spot_ratings_one_star", ratings.getInt(0));
					rowValues.put("spot_ratings_two_star", ratings.getInt(1));
					rowValues.put("spot_ratings_three_star", ratings.getInt(2));
					rowValues.put("spot_ratings_four_star", ratings.getInt(3));
					rowValues.put("spot_ratings_five_star", ratings.getInt(4));
					rowValues.put("spot_image_category", categId);

					if(firstRun){
						imageValues[j] = rowValues;
					}else{
						// Images are matched by parent spot and URL, not by image id, so an image
						// whose URL changes is inserted as a new row.
						updates = cProvider.update(spotImagesTable.getContentUri(), rowValues, "spot_image_parent_id = ? AND spot_image_url = ?",
								new String[] { String.valueOf(spot_id), imUrl });

						if(updates==0){
							inserts1++;
							cProvider.insert(spotImagesTable.getContentUri(),rowValues);
						}else{
							updts1++;
						}
					}
				}

				if(firstRun){
					cProvider.bulkInsert(spotImagesTable.getContentUri(),imageValues);					
				}
			}

			if(firstRun){
				// Spot rows go in after all image rows, so on a first run images are stored before
				// their parent spots.
				cProvider.bulkInsert(spotsTable.getContentUri(),values);
			}

			return true;
		} catch (Exception e) {
			Log.e("CM", "spots parsing" , e);
			return false;
		}		
	}

	/**
	 * Stores top-level categories with parent -1 and, when NOT_FROM_KULTUNAUT is false, their
	 * children with the parent's id. id and title are required for every category. children is
	 * also required in that mode.
	 */
	public static boolean parseEventCategories(JSONArray result, ContentResolver cProvider, boolean firstRun){
		try {				
			int updates;

			ContentValues eCatValues = new ContentValues();
			ContentValues[] values = null;
			if(firstRun){
				values = new ContentValues[result.length()];
				cProvider.delete(eventCategoriesTable.getContentUri(), null, null);
			}
			int inserts = 0;
			int updts = 0;

			int inserts1 = 0;
			int updts1 = 0;
			eCatValues = new ContentValues();
			for(int i = 0; i<result.length(); i++){
				eCatValues = new ContentValues();
				eCatValues.clear();
				JSONObject jCategory = result.getJSONObject(i);
				final long idCategory = jCategory.getLong("id");

				eCatValues.put("cat_id", idCategory);
				eCatValues.put("title", jCategory.getString("title"));
				eCatValues.put("parent", -1);
				eCatValues.put("subscribed", jCategory.optBoolean("subscribed"));
				// Only top-level rows get time_subscribed; child rows omit the column.
				eCatValues.put("time_subscribed",-1);


				if(firstRun){
					values[i] = eCatValues;
				}else{
					updates = cProvider.update(eventCategoriesTable.getContentUri(), eCatValues, "cat_id = ?", new String[] { idCategory + "" });
					if(updates==0){
						inserts++;
						cProvider.insert(eventCategoriesTable.getContentUri(), eCatValues);	
					}else{
						updts++;
					}
				}
				if(!CultureApplication.NOT_FROM_KULTUNAUT){
					ContentValues[] childValues = null;

					// A missing children array throws and aborts the whole method with false.
					JSONArray childCategories = jCategory.getJSONArray("children");
					if(firstRun){
						childValues = new ContentValues[childCategories.length()];
					}
					eCatValues = new ContentValues();
					for(int j = 0;j<childCategories.length(); j++){
						eCatValues = new ContentValues();
						eCatValues.clear();
						JSONObject jChildCategory = childCategories.getJSONObject(j);
						final long idChildCategory = jChildCategory.getLong("id");

						eCatValues.put("cat_id", idChildCategory);
						eCatValues.put("title", jChildCategory.getString("title"));
						eCatValues.put("parent", idCategory);
						eCatValues.put("subscribed", jChildCategory.optBoolean("subscribed"));
						if(firstRun){
							childValues[j] = eCatValues;
						}else{
							updates = cProvider.update(eventCategoriesTable.getContentUri(), eCatValues,
									"cat_id = ? AND parent = ?", new String[] { idChildCategory + "", idCategory + "" });
							if(updates==0){
								inserts1++;
								cProvider.insert(eventCategoriesTable.getContentUri(), eCatValues);
							}else{
								updts1++;
							}
						} 
					}

					if(firstRun){
						// On a first run, children are bulk-inserted per parent inside the loop,
						// before the top-level rows inserted after it.
						cProvider .bulkInsert(eventCategoriesTable.getContentUri(), childValues);								
					}
				}
			}
			if(firstRun){

				cProvider.bulkInsert(eventCategoriesTable.getContentUri(), values);
			}

			return true;
		} catch (Exception e) {
			Log.e("CM", "event cats" , e);
			return false;
		}		

	}
	/**
	 * The category title is stored in the tag column. Returns false when any exception is caught,
	 * reaching the final return.
	 */
	public static boolean parsePlaceCategories(JSONArray categories, ContentResolver cProvider, boolean firstRun){
		try {				
			ContentValues catValues = new ContentValues();
			ContentValues[] values = null;
			if(firstRun){
				values = new ContentValues[categories.length()];
				cProvider.delete(placeCategoriesTable.getContentUri(), null, null);
			}
			int inserts = 0;
			int updts = 0;
			int updates;

			catValues = new ContentValues();
			for(int i = 0; i<categories.length(); i++) {
				catValues = new ContentValues();
				catValues.clear();
				JSONObject jCategory = categories.getJSONObject(i);
				final long idCategory = jCategory.getLong("id");

				catValues.put("cat_id", idCategory);
				// getString throws on a missing title, aborting every category after this one.
				catValues.put("tag", jCategory.getString("title"));

				if(firstRun){
					values[i] = catValues; 
				}else{

					updates = cProvider.update(placeCategoriesTable.getContentUri(), catValues, "cat_id = ?", new String[] { idCategory + "" });
					if(updates==0){
						inserts++;
						cProvider.insert(placeCategoriesTable.getContentUri(), catValues);
					}else{
						updts++;
					}
				}
			}

			if(firstRun){
				cProvider.bulkInsert(placeCategoriesTable.getContentUri(), values);
			}

			return true;
		} catch (Exception e) {
			Log.e("CM", "place cats" , e);
		}			
		return false;
	}

	private static void addDefaultPlaceIfnecessary(ContentResolver provider, int placeid){
		ContentValues placeInsToDb = new ContentValues();
		// The id is concatenated into the selection rather than passed as an argument.
		Cursor cursor = provider.query(placesTable.getContentUri(), null, "place_place_id = " +placeid, null, null);
		// Any count other than exactly one, including duplicates, inserts another row whose only
		// value is place_place_id 0, whatever placeid was passed.
		if( cursor.getCount() != 1){
			placeInsToDb.put("place_place_id", 0);
			provider.insert(placesTable.getContentUri(), placeInsToDb);
		}
		cursor.close();
	}

	/**
	 * Finds or creates a local place for an embedded place object and returns the id events should
	 * point to. The lookup matches on whichever of title, text, latitude and longitude are
	 * present. For example, title and latitude alone give a selection of place_title = ? AND
	 * place_latitude = ?.
	 */
	private static long addFromPlace(ContentResolver provider,JSONObject jsonPlace){
		ContentValues placeInsToDb = new ContentValues();

		if(jsonPlace.has("title"))
			placeInsToDb.put("place_title",jsonPlace.optString("title"));
		if(jsonPlace.has("text"))
			placeInsToDb.put("place_text",jsonPlace.optString("text"));
		if(jsonPlace.has("latitude"))
			placeInsToDb.put("place_latitude",jsonPlace.optString("latitude"));
		if(jsonPlace.has("longitude"))
			placeInsToDb.put("place_longitude",jsonPlace.optString("longitude"));


		String query = "";
		ArrayList<String> queryArgs = new ArrayList<String>();

		if(jsonPlace.has("title")){
			query += "place_title = ? ";
			queryArgs.add(jsonPlace.optString("title"));
		}
		if(jsonPlace.has("text")){
			if(query.length()>0)
				query += " AND ";

			query += "place_text = ? ";
			queryArgs.add(jsonPlace.optString("text"));
		}
		if(jsonPlace.has("latitude")){
			if(query.length()>0)
				query += " AND ";
			query += "place_latitude = ? ";
			queryArgs.add(jsonPlace.optString("latitude"));
		}
		if(jsonPlace.has("longitude")){
			if(query.length()>0)
				query += " AND ";
			query += "place_longitude = ? ";
			queryArgs.add(jsonPlace.optString("longitude"));
		}

		String[] queryArgsStr = new String[queryArgs.size()];

		for(int i = 0; i < queryArgs.size(); i++){
			queryArgsStr[i] = queryArgs.get(i);
		}

		Cursor cursor = provider.query(placesTable.getContentUri(
				), new String[] {"_id"}, query, queryArgsStr, null);
		// No matching row: insert the place, then query again to learn the _id the provider
		// assigned.
		if( !cursor.moveToFirst()){
			cursor.close();
			provider.insert(placesTable.getContentUri(), placeInsToDb);
			queryArgsStr = new String[queryArgs.size()];

			for(int i = 0; i < queryArgs.size(); i++){
				queryArgsStr[i] = queryArgs.get(i);
			}

			cursor = provider.query(placesTable.getContentUri(
					), new String[] {"_id"}, query, queryArgsStr, null);
			
			if(cursor.moveToFirst()){		
				long id = cursor.getLong(0);	
				ContentValues vals = new ContentValues();
				cursor.close();
				// The new row's _id is copied into place_place_id so that events' parent ids
				// resolve to it like any other place.
				vals.put("place_place_id", id);
				provider.update(placesTable.getContentUri(), vals, query, queryArgsStr);
				Log.v("Orvil","Created new place, will have PLACE_ID = "+ id);
				return id;
			}
			cursor.close();
			// If the inserted row cannot be found again, 0 is returned as the parent id.
			return 0;
		}
		// An existing match returns its _id without updating the row.
		Log.v("Orvil","Found duplicate place, will have PLACE_ID = "+ cursor.getLong(0));
		long id = cursor.getLong(0);	
		cursor.close();
		return id;
	}
}
