/*
 * Recolors views of the invitation screens, the invitation list rows and the event-info screen
 * with project main color drawables, in response to platform actions that CultureFeature.run
 * delivers to act. The ACTIVITY_INVITITATIONS_NEW_ON_CREATE_START action sets the shared source
 * field from the launching intent. Every later recoloring step checks that field together with
 * enabled, so that action must arrive first for the others to match the current launch. Each
 * helper ends in updateView, which maps a COLOR_ constant to a drawable and sets it as the view
 * background.
 */
package selrolor.kultur.main.features;

import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import selrolor.kultur.frontpage_promotion.FrontPageFullScrollable;
import selrolor.kultur.invitations.InvitationsAdapter;
import selrolor.kultur.invitations.InvitationsLongEventsAdapter;
import selrolor.kultur.visitgentofte.R;

/**
 * Recolors invitation and event-info views with the project main color drawables, but only while
 * the feature is enabled and source is FrontPageFullScrollable.SOURCE_TOP_BAR.
 */
public class AdaptiveUserProfile extends CultureFeature
{
	/**
	 * The COLOR_ constants are consecutive ints 0, 1 and 2, used only as selectors in the switch
	 * in updateView; any other value falls back to the full color.
	 */
	public static final int COLOR_FULL		= 0;
	public static final int COLOR_DARKENED	= COLOR_FULL + 1;
	public static final int COLOR_SEMI_TRANS = COLOR_DARKENED + 1;
	/**
	 * Starts at 0 (SOURCE_TOP_BAR) and is overwritten on each ACTIVITY_INVITITATIONS_NEW_ON_CREATE_START;
	 * only SOURCE_TOP_BAR allows recoloring.
	 */
	public int source;
	
	/**
	 * Type and name are set before CultureFeature.add because add throws InvalidParameterException
	 * when either is null. The action list is also set before registration, and run skips any
	 * feature whose list is null.
	 */
	public AdaptiveUserProfile()
	{
		setType(CultureFeatureType.THEME_ADAPTIVE_USER_PROFILE);
		setName("Default");
		this.actionsToListenFor = new int[] { FeatureActions.ADAPTER_INVITATIONS_GET_VIEW_FOUND_VIEWS,
											  FeatureActions.ADAPTER_INVITATIONS_LONG_EVENTS_GET_VIEW_FOUND_VIEWS,
											  FeatureActions.ACTIVITY_EVENT_INFO_ON_CREATE_END,
											  FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_POST_DELAYED,
											  FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_START,
											  FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_SETUP_SUBSCRIPTION_VIEWS,
											  FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_SETUP_SYNC_VIEW };
		CultureFeature.add(this);
	}
    /**
     * Both row roots get the darkened drawable.
     */
    public void updateInvitationRowRoot(View root1, View root2)
    {
    	if(enabled && source == FrontPageFullScrollable.SOURCE_TOP_BAR)
    	{
    		updateView(root1, COLOR_DARKENED);
    		updateView(root2, COLOR_DARKENED);
    	}
    }
    public void updateHeaderAndFooter(View header, View footer)
    {
    	if (enabled && this.source == FrontPageFullScrollable.SOURCE_TOP_BAR)
		{
			updateView(header, COLOR_FULL);
			updateView(footer, COLOR_FULL);
		}
    }
    /**
     * Example: color_used 1 (COLOR_DARKENED) sets project_main_color_darkened as the background. A
     * null view, a disabled feature or a source other than SOURCE_TOP_BAR leaves the view
     * unchanged.
     */
    public void updateView(View view, int color_used)
    {
    	if (enabled && this.source == FrontPageFullScrollable.SOURCE_TOP_BAR && view != null)
    	{
	        int used;
	        switch (color_used) {
	            case COLOR_FULL:
	                used = R.drawable.project_main_color;
	                break;
	            case COLOR_DARKENED:
	                used = R.drawable.project_main_color_darkened;
	                break;
	            case COLOR_SEMI_TRANS:
	                used = R.drawable.project_main_color_semi_trans;
	                break;
	            default:
	                used = R.drawable.project_main_color;
	                break;
	        }
	        view.setBackgroundResource(used);
    	}
    }
    @Override
	public void act(int action, Object... objs) 
	{
		switch (action) 
		{
    		case FeatureActions.ADAPTER_INVITATIONS_GET_VIEW_FOUND_VIEWS:
    		{
    			// objs[0] must be this adapter's ViewHolder, or the cast throws
    			// ClassCastException.
    			InvitationsAdapter.ViewHolder holder = (InvitationsAdapter.ViewHolder)objs[0];
    			updateInvitationRowRoot(holder.root1, holder.root2);
				break;
    		}
    		case FeatureActions.ADAPTER_INVITATIONS_LONG_EVENTS_GET_VIEW_FOUND_VIEWS:
    		{
    			InvitationsLongEventsAdapter.ViewHolder holder = (InvitationsLongEventsAdapter.ViewHolder)objs[0];
				updateInvitationRowRoot(holder.headerView, holder.longEventView);
				break;
    		}
    		case FeatureActions.ACTIVITY_EVENT_INFO_ON_CREATE_END:
    		{
    			Intent key = (Intent)objs[0];
    			// Only an event-info screen opened with the boolean extra "invite" set to true is
    			// touched. objs[1] is the view to color and objs[2] the ScrollView, whose scroll
    			// bar is turned off whatever the source.
    			if(key.getBooleanExtra("invite", false))
    			{
    				updateView((View)objs[1], COLOR_FULL);
    				((ScrollView)objs[2]).setVerticalScrollBarEnabled(false);
    			}
    			break;
    		}
    		case FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_START:
    		{
    			Intent absIntent = (Intent)objs[0];
    			// A missing "Intent Source" extra yields SOURCE_SCROLL_VIEW, which turns recoloring off for every
    			// later action of this feature.
    			this.source = absIntent.getIntExtra("Intent Source", FrontPageFullScrollable.SOURCE_SCROLL_VIEW);
    			// The backgrounds here use the drawable id passed in objs[3] rather than a COLOR_
    			// constant.
    			if(this.source == FrontPageFullScrollable.SOURCE_TOP_BAR)
    			{
    				((View)objs[1]).setBackgroundResource((Integer)objs[3]);
    				((View)objs[2]).setBackgroundResource((Integer)objs[3]);
    			}
    			break;
    		}
    		case FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_POST_DELAYED:
    			// The header and footer in objs[0] and objs[1] get the full color, and objs[2]
    			// gets the darkened one.
    			updateHeaderAndFooter((View)objs[0], (View)objs[1]);
				updateView((View)objs[2], COLOR_DARKENED);
				break;
    		
			case FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_SETUP_SUBSCRIPTION_VIEWS:
    			updateView((View)objs[0], COLOR_DARKENED);
    			break;
    		
			case FeatureActions.ACTIVITY_INVITITATIONS_NEW_ON_CREATE_SETUP_SYNC_VIEW:
				// Every argument is cast to View, so any number of sync views can be passed, and
				// zero arguments change nothing.
				for ( int i = 0; i < objs.length; i++ )
					updateView((View)objs[i], COLOR_DARKENED);
				break;
		}
	}
}
