/*
 * Registers a feature that, when the front page sets up its profile item, has the
 * FrontPageFullScrollable in objs[0] inflate a head item from the arguments in objs[2] to objs[6].
 */
package selrolor.kultur.main.features;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import selrolor.kultur.frontpage_promotion.FrontPageFullScrollable;

public class FrontPageForceProfileDisplay extends CultureFeature
{
    public FrontPageForceProfileDisplay()
    {
        setType(CultureFeatureType.FRONT_PAGE_FORCE_PROFILE_DISPLAY);
        setName("Default");
        enable();
        add(this);
        this.actionsToListenFor = new int[] { FeatureActions.ACTIVITY_FRONT_PAGE_FULL_SCROLLABLE_SETUP_ITEMS_DISPLAY_PROFILE };
    }
	@Override
	public void act(int action, Object... objs) 
	{
		switch(action)
		{
			case FeatureActions.ACTIVITY_FRONT_PAGE_FULL_SCROLLABLE_SETUP_ITEMS_DISPLAY_PROFILE:
				// The inflated item is written into objs[1]. The caller sees it only if it passed
				// its own Object array, because varargs then hands act that same array.
				objs[1] = ((FrontPageFullScrollable)objs[0]).inflateHeadItem(
						(LayoutInflater)objs[2], 
						(ViewGroup)objs[3], 
						(Integer)objs[4], 
						(Integer)objs[5], 
						(String)objs[6]);
		break;
		}
	}
	


}
