package selrolor.kultur.main.features;

/**
 * Run matches these ids by int equality, so each must be unique. Adapter actions use the 1000s,
 * activity lifecycle actions the 2000s and intent notifications the 5000s.
 */
public class FeatureActions 
{
	/**
	 * Actions that may be done on the Adapters where the 'getView' already found its views.
	 */
	public static final int	ADAPTER_INVITATIONS_GET_VIEW_FOUND_VIEWS  					= 1001;
	public static final int ADAPTER_INVITATIONS_LONG_EVENTS_GET_VIEW_FOUND_VIEWS  		= 1002;
	/**
	 * Should be called after event info's onCreate exits. 
	 */
	public static final int ACTIVITY_EVENT_INFO_ON_CREATE_END							= 2001;
	/**
	 * Should be called after the super.onCreate() of the InvitationsNew is initialized and the layout 
	 * contents have been assigned and initialized 
	 */
	public static final int ACTIVITY_INVITITATIONS_NEW_ON_CREATE_POST_DELAYED			= 2003;
	/**
	 * Action before the Invitations New onCreate
	 */
	public static final int	ACTIVITY_INVITITATIONS_NEW_ON_CREATE_START					= 2002;
	/**
	 * Action after the InvitationsNew contents are initialized and the activity is setting up
	 * it's view class references to the UI View objects the activity will be using.
	 */
	public static final int	ACTIVITY_INVITITATIONS_NEW_ON_CREATE_SETUP_SUBSCRIPTION_VIEWS 	= 2004;
	/**
	 * Action after the Invitations New has setup all the references for it's layout and starts/observes the SettingsView references.
	 */
	public static final int	ACTIVITY_INVITITATIONS_NEW_ON_CREATE_SETUP_SYNC_VIEW			= 2005;
	
	/**
	 * Listened for by FrontPageShowViewPager. Here objs[0] is the FrontPageFullScrollable and
	 * objs[1] the ViewGroup that receives the top scroller.
	 */
	public static final int ACTIVITY_FRONT_PAGE_FULL_SCROLLABLE_SETUP_ITEMS_TOP_SCROLLER			= 2006;
	
	/**
	 * Listened for by FrontPageForceProfileDisplay; objs[1] receives the inflated head item.
	 */
	public static final int ACTIVITY_FRONT_PAGE_FULL_SCROLLABLE_SETUP_ITEMS_DISPLAY_PROFILE		= 2007;
	/**
	 * Notifies when an intent is created from the Front page view pager.
	 */
	public static final int INTENT_FROM_FRONT_PAGE_BANNER_TO_INVITATIONS							= 5001;
	/**
	 * Notifies when an intent is created from the Front page scroll button.
	 */
	public static final int INTENT_FROM_FRONT_PAGE_SCROLLVIEW_TO_INVITATIONS						= 5002;
}
