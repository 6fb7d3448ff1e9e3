package selrolor.kultur.main.features;

/**
 * Features are looked up by comparing these string values with equals. Each value must be unique
 * and match the string passed to setType.
 */
public class CultureFeatureType 
{
	/**
	 * Custom the bounds used by the place map.
	 */
	public static String PLACES_CUSTOM_MAP_BOUNDS				= "places_custom_map_bounds";
	/**
	 * Custom the bounds used by the spot map.
	 */
	public static final String SPOT_CUSTOM_MAP_BOUNDS			= "spot_custom_map_bounds";
	/**
	 * Uses an adaptive theme color pallet in the profile piece of the platform.
	 */
	public static final String THEME_ADAPTIVE_USER_PROFILE 		= "theme_adaptive_user_profile";
	/**
	 * Tag for the top scroller of the front page.
	 */
	public static final String FRONT_PAGE_SHOW_VIEW_PAGER 		= "front_page_skip_view_pager";
	/*
	 * Tag for forcing the profile head item on the front page.
	 */
	public static final String FRONT_PAGE_FORCE_PROFILE_DISPLAY = "front_page_force_profile_display";
}
