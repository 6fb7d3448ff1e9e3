/*
 * Builds the three pages of a ViewPager-based info screen. instantiateItem inflates a layout for
 * the position, wires it up through a setup method and adds it to the pager, while destroyItem
 * removes it again and isViewFromObject matches a page to the object returned for it. On the
 * feedback page the chosen category lives in feedbackState, which both the picker dialog and the
 * send button read, so recipient, subject and label follow the last choice. The contact page binds
 * its buttons through findViews, then attaches listeners that each start an ACTION_VIEW intent.
 */
package selrolor.kultur.frontpage_promotion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import selrolor.kultur.main.InfoActivity;
import selrolor.kultur.visitgentofte.R;

/*
 * Adapter for the info screens of the application.
 * Three pages, containing the info text, the contact details and the feedback form.
 */
public class InfoPagerAdapter extends PagerAdapter {
			
	/**
	 * Used for inflating, string lookups, dialogs and starting activities, so it must be able to
	 * show an AlertDialog, which in Android means an Activity context.
	 */
	Context mContext;
	
	/**
	 * Filled by findViews each time the contact page is set up, so they refer to the most recently
	 * inflated contact page.
	 */
	private RelativeLayout contactDetailsContainer;
	private RelativeLayout placeInfoCallButton;
	private ImageView placeInfoCallImage;
	private TextView placeInfoCallText;
	private RelativeLayout placeInfoEmailButton;
	private ImageView contactImage;
	private TextView placeInfoEventsLabel;
	private RelativeLayout placeInfoWebsiteButton;
	private RelativeLayout placeInfoDirectionsButton;
	private TextView infoScreenContactInfo;
	private ImageView placeInfoShowmapImage;
	
	public InfoPagerAdapter(Context context) {
        mContext = context;
    }
	
	/**
	 * Must stay equal to the number of positions handled in instantiateItem, which assigns a view
	 * only for positions 0, 1 and 2.
	 */
	@Override
	public int getCount() {
		//3 pages: info, contact, feedback
		return 3;
	}	
		
	/*
     * Each one will have a unique layout for its respective content
     * (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.View, int)
     */
    @Override
    public Object instantiateItem(View collection, int position) {
    	View view = null;
        
        View.inflate(mContext, R.layout.upcoming_promoted_item, null);
        
        // Legal, fancy, etc info text field 
    	if(position == 0)
    	{
    		// Position 0 is the HTML info text, which setupInfoSection loads and styles.
    		view = View.inflate(mContext, R.layout.info_scrollview, null);
    		setupInfoSection(view);
    	}	
    	
    	//Contact details
        if (position == 1)
        {
        	view = View.inflate(mContext, R.layout.info_contact_scrollview, null);
        	setupDevSection(view);
        }
        
        //Feedback form
        if (position == 2)
        {
            view = View.inflate(mContext, R.layout.info_feedback_page, null);
            setupFeedback(view);
        }
        
		((ViewPager) collection).addView(view, 0);
        
        return view;
    }

	//Currently chosen feedback category
	int feedbackState = FEEDBACK_IMPROVEMENTS;
	/**
	 * Picker index 0 maps to FEEDBACK_IMPROVEMENTS and any other index to FEEDBACK_PROBLEMS; the
	 * field starts as improvements.
	 */
	static final int FEEDBACK_PROBLEMS = 1;
	static final int FEEDBACK_IMPROVEMENTS = 2;

	/**
	 * Setup the feedback screen.
	 * Also handle the sending of the data.
	 * */
	private void setupFeedback(final View rootView) {
		// Called again from the picker callback with the same root view, so each call finds these
		// views afresh and replaces their listeners.
		TextView feedbackActionView = (TextView) rootView.findViewById(R.id.feedback_chooser);
		Button sendFeedbackButton = (Button) rootView.findViewById(R.id.send_feedback_button);
		final EditText feedbackField = (EditText) rootView.findViewById(R.id.feedback_field);
		
		//Update combobox text depending on currently selected feedback type
		if(feedbackState == FEEDBACK_IMPROVEMENTS)
			feedbackActionView.setText(mContext.getResources().getString(R.string.improvements));
		else
			feedbackActionView.setText(mContext.getResources().getString(R.string.error_problems));

		/*
		 * Show dialog-picker on combobox click.
		 */
		feedbackActionView.setOnClickListener(new View.OnClickListener() {
			// The item order in the dialog must match the index mapping below: first improvements,
			// then problems.
			public void onClick(View v) {
				//Show the dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				// An empty title keeps the dialog to just the two items.
				builder.setTitle("")
				.setItems(new String[] {mContext.getString(R.string.improvements), mContext.getString(R.string.error_problems)},
						new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					        	   //User has selected one
					        	   dialog.dismiss();
					        	   //Apply the selected option
					        	   if(which == 0)
					        		   feedbackState = FEEDBACK_IMPROVEMENTS;
					        	   else
					        		   feedbackState = FEEDBACK_PROBLEMS;
					        	   // Rerunning setup refreshes the label text for the new
					        	   // category; the listeners it sets replace the old ones, so
					        	   // nothing piles up.
					        	   setupFeedback(rootView);
					           }
				})
				.show();
			}
		});

		/*
		 * Send feedback. Use intent picker.
		 */
		sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty, e.g. "   " becomes "" and
				// shows the toast instead of sending.
				String feedbackText = feedbackField.getText().toString().trim();
				
				if(feedbackText.equals("")) {
					//Some feedback text must be entered
					Toast.makeText(mContext, mContext.getString(R.string.type_feedback), Toast.LENGTH_SHORT).show();
				}
				else {
					//Send it via intent-dependent means
					 Intent mailer = new Intent(Intent.ACTION_SEND);
			         // ACTION_SEND with this MIME type limits the chooser to apps that accept
			         // shared HTML text.
			         mailer.setType("text/html");
			         //Specify recipient depending on actual feedback type
			         if(feedbackState == FEEDBACK_IMPROVEMENTS)
			        	 mailer.putExtra(Intent.EXTRA_EMAIL  , new String[]{mContext.getString(R.string.report_email)});
			         else
			        	 mailer.putExtra(Intent.EXTRA_EMAIL  , new String[]{"info@appmaker.example"});
			         
			         /****Pre defined feedback headers.
			          * Should be kept in sync with the spinner / feedbackState logic!****/
			         if(feedbackState == FEEDBACK_IMPROVEMENTS)
			        	 mailer.putExtra(Intent.EXTRA_SUBJECT, "[" + mContext.getString(R.string.app_name) + "] " + mContext.getString(R.string.improvements));
			         else
			        	 mailer.putExtra(Intent.EXTRA_SUBJECT, "[" + mContext.getString(R.string.app_name) + "] " + mContext.getString(R.string.error_problems));
			         
			         // The body is the trimmed text; recipient and subject were picked above from
			         // the same feedbackState.
			         mailer.putExtra(Intent.EXTRA_TEXT   , feedbackText);
			         // Wrapping in a chooser asks the user each time which app sends the message,
			         // titled with the contact_mail string.
			         mContext.startActivity(Intent.createChooser(mailer, mContext.getString(R.string.contact_mail)));
					
				}
			}
		});
	}
	
	/**
	 * Bind views
	 * */
	private void findViews(View rootView) {
		//Contact info
        contactDetailsContainer = (RelativeLayout) rootView.findViewById(R.id.contact_details_container);
        // The contact layout must contain every one of these ids, because setupDevSection calls
        // setOnClickListener on the results without a null check.
        contactImage = (ImageView) rootView.findViewById(R.id.contact_image);
        infoScreenContactInfo = (TextView) rootView.findViewById(R.id.info_screen_contact_info);
        //Contact info buttons
        placeInfoCallButton = (RelativeLayout) rootView.findViewById(R.id.place_info_call_button);
        placeInfoEmailButton = (RelativeLayout) rootView.findViewById(R.id.place_info_email_button);
        placeInfoWebsiteButton = (RelativeLayout) rootView.findViewById(R.id.place_info_website_button);
        placeInfoDirectionsButton = (RelativeLayout) rootView.findViewById(R.id.place_info_directions_button);

	}
	
	/**
	 * Binds the views first, since each listener below is attached to a field that findViews sets.
	 */
	public void setupDevSection(View rootView) {
		
		findViews(rootView);
		
        /**
         * BUTTONS
         */
        
        /*
         *  Open phone dialer intent
         */
        placeInfoCallButton.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View view) {
				// ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather
				// than placing the call.
				Intent callIntent = new Intent(Intent.ACTION_VIEW);
				callIntent.setData(Uri.parse("tel:+4512345678"));
				mContext.startActivity(callIntent);
			}
		});
        
        /*
         * Start email intent
         */
        placeInfoEmailButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				Intent callIntent = new Intent(Intent.ACTION_VIEW);
				callIntent.setData(Uri.parse("mailto:info@appmaker.example"));
				mContext.startActivity(callIntent);
			}
		});
        
        /*
         * Open website intent
         */
        placeInfoWebsiteButton.setOnClickListener(new View.OnClickListener() {
				
        	public void onClick(View view) {
				Intent callIntent = new Intent(Intent.ACTION_VIEW);
				callIntent.setData(Uri.parse("http://appmaker.example"));
				mContext.startActivity(callIntent);
			}
		});
        
        /*
         * Open getDirections on Google Maps intent
         */
        placeInfoDirectionsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
			    // String concatenation formats each double with Double.toString, giving the two
			    // numbers as a comma-separated pair in the daddr query parameter.
			    String uri = "http://maps.google.com/maps?daddr=" + 55.500001 + "," + 12.500001;
			    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			    		Uri.parse(uri));
			    mContext.startActivity(intent);
			}
		});

        
    
	}
	
	/**
	 * Loads the raw info resource as HTML and makes its links tappable; Html.fromHtml turns tags
	 * into spans, and LinkMovementMethod is needed for link spans to react to taps.
	 */
	public void setupInfoSection(View rootView) {
        // Initiate everything
        TextView infoTextView = (TextView) rootView.findViewById(R.id.info_screen_intro);
        // Read the info text
        String infoText = InfoActivity.readRawTextFile(mContext, R.raw.info);
		// Set text
        infoTextView.setText(Html.fromHtml(infoText));
	    // Make links clickable
        infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    // Change the color of the scrollbar
		ScrollView scr = (ScrollView) rootView.findViewById(R.id.info_screen_scrollview);
	            // Reaches a private View field, then its scrollBar object, and calls its
	            // setVerticalThumbDrawable method to recolor the scroll thumb; any missing field
	            // or method, or a null cache, throws into the catch.
	            Object mScrollCache;
	            try {
					// get the mScrollCache field
					Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
					mScrollCacheField.setAccessible(true);
					mScrollCache = mScrollCacheField.get(scr); // Reflection 

					// get the scrollBar field
					Object scrollabilityCache;
					Field scrollCacheField = mScrollCache.getClass().getDeclaredField("scrollBar");
					scrollCacheField.setAccessible(true);
					scrollabilityCache = scrollCacheField.get(mScrollCache);

					// set the vertical thumb drawable of the scroll bar
					Method mVerticalScrollBarField = null;
					mVerticalScrollBarField = scrollabilityCache.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
					mVerticalScrollBarField.setAccessible(true);
					// The project_main_color drawable becomes the vertical thumb, replacing the
					// default scrollbar look.
					mVerticalScrollBarField.invoke(scrollabilityCache, mContext.getResources().getDrawable(R.drawable.project_main_color) );
					
	            } catch (Exception e) {
					// Some error occured
					Log.v("Jordan", "Error occured while trying to change scrollview color: " + e.getMessage());
				}
	}
	

	/**
	 * Removes the same view that instantiateItem added and returned as the page object.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	/**
	 * These overrides do nothing; saveState returning null means the pager keeps no adapter state
	 * across restarts.
	 */
	@Override
	public void finishUpdate(View container) {}
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}
	@Override
	public Parcelable saveState() {
		return null;
	}
	@Override
	public void startUpdate(View container) {}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key object.
		return view == ((View) object);
	}
}
