package selrolor.kultur.main.features;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import selrolor.kultur.main.CultureApplication;

/**
 * Base of pluggable behaviors kept in CultureApplication.platformFeatures and driven through run
 * by int action ids from FeatureActions.
 */
public abstract class CultureFeature
{
	public enum FeatureType
	{
		PLACES_CUSTOM_MAP_BOUNDS,
		SPOT_CUSTOM_MAP_BOUNDS, 
		THEME_ADAPTIVE_USER_PROFILE,
		SKIP_FRONT_PAGE_VIEW_PAGER
	}
	
	protected String 	type;
	protected String 	name;
	/**
	 * Lower values act first in run. The field defaults to 0.
	 */
	protected int 		priority;
	protected boolean enabled = true;
	protected int [] 	actionsToListenFor;

	/**
	 * Static comparator used in List.sort(Collections.sort) to order a List of features on their 'priority' member value.
	 */
	private static final Comparator<CultureFeature> priorityComparator = new Comparator<CultureFeature>() 
	{
		@Override
		public int compare( CultureFeature f1, CultureFeature f2 ) 
		{
			// Ascending order: a feature with priority 1 acts before one with priority 5.
			return f1.priority - f2.priority;
		}
	};
	
	public CultureFeature()
	{	
	}
	
	/**
	 * This constructor adds the feature at the superclass level.
	 * @param add add the feature or not.
	 */
	public CultureFeature( boolean add )
	{
		this();
		
		// The subclass sets type and name after this constructor returns, so the feature is
		// registered directly instead of through add.
		if ( add )
			CultureApplication.platformFeatures.add( this );
	}
	
	/**
	 * These act methods should be treated like interceptors thus they should in a way check the class they're on and act accordingly. It is 
	 * arguable whether or not this should be private/protected or public. The notion here is a feature should not be acted upon 'directly' at
	 * call time but should be run via a platform defined action of the variable part of this framework. Some of the existing features however
	 * were programmed on a distribute function basis so some features may have a more relaxed policy of interacting within the platform.</br>
	 * </br>The most important thing is that they contain code that is collateral or duplicates of existing functionalities within the platform
	 * aimed for different entities. It also must be noted that these methods can and are sometimes calls early in activity cycles and may not 
	 * directly contain UI elements if they are called early, furthermore the views referenced by the CultureFeature extending class features 
	 * should never be directly interacted with. Sometimes too, features are acted upon recursively like for example if multiple views we
	 * are working with are the contents of a XML inflater, but other times there is guarantee that the feature features a specific generic View 
	 * that is at a top level from the View hierarchy.</br>
	 * </br>Please refrain from relying on the View items as being directly used in the actual platform interactions and try to cast only in 
	 * the context this feature will be applied is known. It is of course ok to subscript the view hierarchy.
	 * 
	 * @param action the FeatureActions id from FeatureActions for which the implementation will be loaded.
	 * @param objs declared objects types on the object list.
	 */
	public abstract void act(int action, Object... objs);
	
	/**
	 * Manual addition of a feature.
	 * @param feature the feature to add.
	 */
	public static void add(CultureFeature feature)
	{
		// Duplicates are not rejected. A feature added twice is acted on twice by run.
		if (feature == null)
			throw new NullPointerException("CultureFeature.add : Parameter 'feature' of type CultureFeature is null.");
		if ( feature.type == null )
			throw new InvalidParameterException("CultureFeature.add: Parameter 'feature' of type CultureFeature has a null 'id' value.");
		if ( feature.name == null )
			throw new InvalidParameterException("CultureFeature.add: Parameter 'feature' of type CultureFeature has a null 'name' value.");
		
		CultureApplication.platformFeatures.add( feature );
	}
	
	/**
	 * Check to see if the feature in the parameter is within the list of platform features and thus is currently being listened for.
	 * @param feature the feature to check for.
	 * @return returns true if the feature exists within the platform features meant to be displayed. If the feature parameter given is null
	 * then false will be returned.
	 */
	public static boolean exists(CultureFeature feature)
	{
		if ( feature == null )
			return false;
		// CultureFeature does not override equals, so unless a subclass does, only the same
		// instance matches.
		return CultureApplication.platformFeatures.contains( feature );
	}
	/**
	 * Check to see if the feature in the parameter is within the list of platform features and thus is currently being listened for.
	 * @param feature the feature to check for.
	 * @return returns true if the feature exists within the platform features meant to be displayed. If the feature parameter given is null
	 * then false will be returned. Also if the feature is not found false will also be returned.
	 */
	public static boolean existsAndEnabled(CultureFeature feature)
	{
		return 	(feature != null) && exists(feature) ? 
					feature.isEnabled()
				: false;
	}
	/**
	 * Check to see if the feature in the parameter is within the list of platform features and thus is currently being listened for. This method 
	 * checks automatically for the feature by echoing the search parameters to the first occurence of the search function.
	 * @param type the {@link CultureFeatureType} of the type to search for used accurately with getFirstOccurenceOrNull(String str).
	 * @return returns true if the feature exists within the platform features meant to be displayed. If the feature parameter given is null
	 * then false will be returned. Also if the feature is not found false will also be returned.
	 */
	public static boolean existsAndEnabled(String type)
	{
		// Only the first feature of this type in list order is checked. If it is disabled, the
		// result is false even when a later one of the same type is enabled.
		CultureFeature feature 		= getFirstOccurenceOrNull(type);
		
		return 	(feature == null) ?
					false
				: existsAndEnabled(feature);
	}
	/**
	 * Remove the parameter supplied from the platform feature list of current active features.
	 * @param feature the feature to remove
	 * @return if the removal was successfull.
	 */
	public static boolean remove(CultureFeature feature)
	{
		// Returns false when the feature was not in the list.
		return CultureApplication.platformFeatures.remove( feature );
	}
	
	/**
	 * Gets all of the features currently active on the platform
	 * @param clazz the specific class used to filter the result.
	 * @return All of the features currently existing in clazz
	 */
	public static <T extends CultureFeature> ArrayList<T> get(Class<T> clazz)
	{
		ArrayList<T> features = new ArrayList<T>(); 
		
		for ( int i = 0; i < CultureApplication.platformFeatures.size() ; i ++ )
		{
			CultureFeature feature = CultureApplication.platformFeatures.get(i);
			
			// Exact class match: instances of subclasses of clazz are not returned.
			if ( feature.getClass().equals(clazz) )
				features.add( (T)feature );
		}
		return features;
	}
	
	/**
	 * Gets all of the features currently active on the platform derivatives with the same name and type.
	 * @param type the type to search for.
	 * @param name the name to search for.
	 * @return all of the features with the type and name provided else it will return an empty list.
	 */
	public static <T extends CultureFeature> ArrayList<T> get(String type, String name)
	{
		ArrayList<T> features = new ArrayList<T>(); 
		
		for ( int i = 0; i < CultureApplication.platformFeatures.size() ; i ++ )
		{
			CultureFeature feature = CultureApplication.platformFeatures.get(i);
			
			// Name and type are non-null for anything added through add. A null argument simply
			// matches nothing.
			if ( feature.name.equals(name) && feature.type.equals(type))
				features.add( (T)feature );
		}
		return features;
	}
	
	/**
	 * Gets all of the features currently active on the platform with the same type.
	 * @param type the type to search for.
	 * @return all of the features with the type provided else it will return an empty list.
	 */
	public static <T extends CultureFeature> ArrayList<T> get(String type)
	{
		ArrayList<T> features = new ArrayList<T>(); 
		
		for ( int i = 0; i < CultureApplication.platformFeatures.size() ; i ++ )
		{
			CultureFeature feature = CultureApplication.platformFeatures.get(i);
			
			if (feature.type.equals(type))
				features.add( (T)feature );
		}
		return features;
	}
	/**
	 * Get the first occurrence of this type and name in the current global features.
	 * @param name the name to search for.
	 * @param type the type to search for.
	 * @return the first occurence of the feature or it will return null.
	 */
	public static <T extends CultureFeature> T getFirstOccurenceOrNull(String type, String name)
	{
		
		CultureFeature feature = null;
		// The search runs in insertion order, so the earliest added feature wins.
		for ( int i = 0; i < CultureApplication.platformFeatures.size() ; i ++ )
		{
			 feature= CultureApplication.platformFeatures.get(i);
			
			if ( feature.name.equals(name) && feature.type.equals(type))
				return (T)feature;
		}
		return null;
	}
	/**
	 * Get the first occurrence of this type in the current global features.
	 * @param type the type to search for.
	 * @return the first occurence of the feature or it will return null.
	 */
	public static <T extends CultureFeature> T getFirstOccurenceOrNull(String type)
	{
		CultureFeature feature = null;
		// The search runs in insertion order, so the earliest added feature wins.
		for ( int i = 0; i < CultureApplication.platformFeatures.size() ; i ++ )
		{
			 feature= CultureApplication.platformFeatures.get(i);
			
			if (feature.type.equals(type))
				return (T)feature;
		}
		return null;
	}

	/**
	 * Runs the features currently listening for the action supplied by the parameters.
	 * @param action the action defined by FeatureActions to listen for.
	 * @param objs objects which should be the previously populated for the specific FeatureAction.
	 * @return a list of all of the CultureFeatures which executed.
	 */
	public static CultureFeature [] run(int action, Object ... objs )
	{
		// Every enabled listener is collected before any acts. An act call that enables or
		// disables a feature does not change who runs for this action.
		List<CultureFeature> reactingFeatures = new ArrayList<CultureFeature>();
		
		if (CultureApplication.platformFeatures != null)
		{
			int i = 0;
			
			// Null entries and features with no listener array are skipped.
			for ( i = 0; i < CultureApplication.platformFeatures.size(); i ++ )
				if ( CultureApplication.platformFeatures.get(i) != null && CultureApplication.platformFeatures.get(i).actionsToListenFor != null 
						&& CultureApplication.platformFeatures.get(i).enabled )
					for ( int j = 0; j < CultureApplication.platformFeatures.get(i).actionsToListenFor.length; j ++ )
						if ( CultureApplication.platformFeatures.get(i).actionsToListenFor[j] == action )
						{
							reactingFeatures.add( CultureApplication.platformFeatures.get(i) );
							// A feature that lists the same action twice still acts once.
							break;
						}
			// Collections.sort is stable, so features with equal priority act in list order.
			Collections.sort( reactingFeatures, priorityComparator );
			for ( i = 0; i < reactingFeatures.size(); i ++ )
				reactingFeatures.get(i).act(action, objs);
		
			// The result is in the order the features acted.
			return reactingFeatures.toArray(new CultureFeature[0] );
		}
		
		// Reached only when the feature list itself is null.
		return new CultureFeature[0];
	}
	
	/**
	 * 
	 * @param action gets the number of features that are deemed to execute for the specified action supplied.
	 * @return the number of enabled CultureFeatures listening for the action.
	 */
	public static int getFeatureCount(int action)
	{		
		// Counts one per list entry, matching how many features run would act on for this action.
		int count = 0;
		// Unlike run, this expects a non-null list, entries and listener arrays. A null one throws
		// NullPointerException.
		for ( int i = 0; i < CultureApplication.platformFeatures.size(); i ++ )
			if ( CultureApplication.platformFeatures.get(i).enabled )
				for ( int j = 0; j < CultureApplication.platformFeatures.get(i).actionsToListenFor.length; j ++ )
					if ( CultureApplication.platformFeatures.get(i).actionsToListenFor[j] == action )
					{
						count ++;
						break;
					}
		return count;	
	}
	
	/**
	 * 
	 * @param action gets the features that are tagged for action 'action'.
	 * @return a list of all of the enabled CultureFeatures listening for the action.
	 */
	public static List<CultureFeature> getFeatures(int action)
	{		
		// Unsorted: features come in list order, not priority order.
		List<CultureFeature> foundFeatures = new ArrayList<CultureFeature>();
		
		for ( int i = 0; i < CultureApplication.platformFeatures.size(); i ++ )
			if ( CultureApplication.platformFeatures.get(i).enabled )
				for ( int j = 0; j < CultureApplication.platformFeatures.get(i).actionsToListenFor.length; j ++ )
					if ( CultureApplication.platformFeatures.get(i).actionsToListenFor[j] == action )
					{
						foundFeatures.add( CultureApplication.platformFeatures.get(i) );
						break;
					}
		return foundFeatures;	
	}
	

	public String getType() 
	{
		return type;
	}

	public void setType(String type) 
	{
		this.type = type;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}
	public boolean isEnabled()
	{
    	return this.enabled;
    } 

	public void enable() 
	{
		this.enabled = true;
	}
	
	public void disable() 
	{
		this.enabled = false;
	}

}
