/*
 * Registers a feature that, on the front page's top-scroller setup action, asks the
 * FrontPageFullScrollable in objs[0] to add its top scroller to the ViewGroup in objs[1].
 */
package selrolor.kultur.main.features;

import android.view.ViewGroup;

import selrolor.kultur.frontpage_promotion.FrontPageFullScrollable;

public class FrontPageShowViewPager extends CultureFeature
{
	public FrontPageShowViewPager()
	{
		setType(CultureFeatureType.FRONT_PAGE_SHOW_VIEW_PAGER);
		setName("Default");
		enable();
		add(this);
		this.actionsToListenFor = new int[] { FeatureActions.ACTIVITY_FRONT_PAGE_FULL_SCROLLABLE_SETUP_ITEMS_TOP_SCROLLER };
	}
	@Override
	public void act(int action, Object... objs) {
		switch(action)
		{
			case FeatureActions.ACTIVITY_FRONT_PAGE_FULL_SCROLLABLE_SETUP_ITEMS_TOP_SCROLLER:
				((FrontPageFullScrollable)objs[0]).addTopScroller((ViewGroup)objs[1]);
			break;
		}
	}
}
