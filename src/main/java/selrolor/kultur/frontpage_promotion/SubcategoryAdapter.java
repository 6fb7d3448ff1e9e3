/*
 * Binds front-page category tiles for one of three kinds (places, events or spots), chosen once by
 * the type passed to the constructor. type decides the tag background colour, the row count and
 * which static arrays on FrontPageFullScrollable supply each tile's label, icon and count, so
 * those arrays must be filled and aligned by position before the list is shown. Row views are
 * recycled through a FrontPageFullScrollable.ViewHolder stored as the view's tag.
 */
package selrolor.kultur.frontpage_promotion;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.ui.AlphaTextView;
import selrolor.kultur.visitgentofte.R;

public class SubcategoryAdapter extends BaseAdapter {
	/**
	 * The allowed values of type; any other value gives zero rows and leaves themeColor at 0.
	 */
	static final int PLACES = 1, EVENTS = 2, SPOTS = 3; int type;
	int themeColor;
	Context mContext;
	int tagIndex, ImgIndex;
	
	LayoutInflater inflater;
	
	FrontPageFullScrollable.CatItem[] items;
	Cursor catCursor;
	
	SubcategoryAdapter(Context context, int type) {		
		this.type = type;
		mContext = context;
		
		switch(type)
		{
		case PLACES:
			themeColor = mContext.getResources().getColor(R.drawable.green_places_semi_trans);
			break;
		case EVENTS:
			themeColor = mContext.getResources().getColor(R.drawable.event_theme_semi_trans);
			break;
		case SPOTS:
			themeColor = mContext.getResources().getColor(R.drawable.spot_theme_semi_trans);
			break;
		}
		
		inflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		switch(type)
		{
		case PLACES:
			return FrontPageFullScrollable.placeTypes.length;
		case EVENTS:
			// Event rows are the event types followed by one row per age group, e.g. 8 types and 3
			// age strings give 11 rows.
			return FrontPageFullScrollable.eventTypes.length + CultureApplication.AGE_STRINGS.length;
		case SPOTS:
			return FrontPageFullScrollable.spotCategories.length;
		}
		
		return 0;
	}

	public Object getItem(int position) {
		// Rows carry no item objects, and the position doubles as the id.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        FrontPageFullScrollable.ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by the list is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fp_category_item, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new FrontPageFullScrollable.ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.fp_cat_image);
            holder.count = (AlphaTextView) convertView.findViewById(R.id.fp_cat_count);
            holder.count.onSetAlpha(170);
            holder.lowerCount = (AlphaTextView) convertView.findViewById(R.id.fp_cat_lower_count);
            holder.lowerCount.onSetAlpha(80);
            holder.upperCount = (AlphaTextView) convertView.findViewById(R.id.fp_cat_upper_count);
            holder.upperCount.onSetAlpha(80);
            holder.tag  = (TextView) convertView.findViewById(R.id.fp_cat_text);
            // The tag background is set only when a view is inflated, and recycled views keep it;
            // this holds because every row of one adapter uses the same theme colour.
            holder.tag.setBackgroundColor(themeColor);
            
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (FrontPageFullScrollable.ViewHolder) convertView.getTag();
        }
		
        switch(type)
        {
        case PLACES:
            holder.tag.setText(FrontPageFullScrollable.placeTypes[position]);
            holder.icon.setImageResource(FrontPageFullScrollable.placeImages[position]);
            holder.count.setText(FrontPageFullScrollable.placesCounts[position]+"");
            break;
        case EVENTS:
        	// Positions past the event types are age-group rows: with 8 event types, position 9
        	// uses AGE_STRINGS[1] and AGE_IMAGES[1]. Their count still reads eventCountsTotal at
        	// the unshifted position, so that array must cover every row.
        	if(position >= FrontPageFullScrollable.eventTypes.length)
        	{
        		holder.tag.setText(CultureApplication.AGE_STRINGS[position - FrontPageFullScrollable.eventTypes.length]);
        		holder.icon.setImageResource(CultureApplication.AGE_IMAGES[position - FrontPageFullScrollable.eventTypes.length]);
        		holder.count.setText(FrontPageFullScrollable.eventCountsTotal[position] + "");
        	}
        	else
        	{
	            holder.tag.setText(FrontPageFullScrollable.eventTypes[position]);
	            holder.icon.setImageResource(FrontPageFullScrollable.eventImages[position]);
        		// A type whose injected category action is the special link marker string,
        		// compared by reference, shows no count.
        		if(CultureApplication.injectedCategoryActions.get(FrontPageFullScrollable.eventTypes[position])=="specialFavrskovLink")
            	{
        			holder.count.setText("");
            	}
        		else
        			holder.count.setText(FrontPageFullScrollable.eventCountsTotal[position] + "");
        	}
        	break;
        case SPOTS:
            // Spot categories carry their own string and image resource ids instead of parallel
            // arrays.
            holder.tag.setText(FrontPageFullScrollable.spotCategories[position].stringRes);
            holder.icon.setImageResource(FrontPageFullScrollable.spotCategories[position].imgRes);
            holder.count.setText(FrontPageFullScrollable.spotCounts[position]+"");
        	break;
        	
        default:
        	break;
        }

        return convertView;
	}
}
