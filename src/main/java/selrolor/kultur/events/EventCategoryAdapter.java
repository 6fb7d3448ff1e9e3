/*
 * Binds an array of category items to a spinner. The closed view shows only the item's label. Each
 * dropdown row also shows, in parentheses, how many events start from local midnight today onward.
 * That count comes from content-provider queries run on every dropdown bind. Which query runs
 * depends on whether the adapter was built for parent or child items, on the item's catId and
 * ageId, and on the CultureApplication.NOT_FROM_KULTUNAUT flag.
 */
package selrolor.kultur.events;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;

import selrolor.kultur.datatables.EventCategories;
import selrolor.kultur.datatables.Events;
import selrolor.kultur.main.CultureApplication;
import selrolor.kultur.places.PlacesActivity;
import selrolor.kultur.visitgentofte.R;

public class EventCategoryAdapter extends BaseAdapter{
	Context mContext;
	LayoutInflater inflater;
	EventsActivity.CatItem[] catItems;
	ContentResolver resolver;
	/**
	 * Fixed at construction; it chooses between the parent and child counting branches in
	 * getDropDownView for every row.
	 */
	boolean parentItems;
	
	public EventCategoryAdapter(Context context,EventsActivity.CatItem[] eventCategories,boolean shouldDisplayParents)  {
		parentItems=shouldDisplayParents;
		mContext= context;
		catItems=eventCategories;
		inflater= LayoutInflater.from(mContext);
		resolver= context.getContentResolver();
	}
	

	@Override
	public int getCount() {
		return catItems.length;
	}

	@Override
	public Object getItem(int position) {
		return catItems[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids come straight from catId, so items sharing a catId, such as -1, share an id.
		return (catItems[position].catId);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		EventsActivity.CatItem item= (EventsActivity.CatItem) getItem(position);
		PlacesActivity.ViewHolder holder;
		// Holder lookups run only when a row is first inflated; recycled rows reuse the
		// PlacesActivity.ViewHolder, whose distance field carries the event count.
		if(convertView==null){
			convertView= inflater.inflate(R.layout.spinner_dropdown, parent,false);
			holder= new PlacesActivity.ViewHolder();
			holder.title=(TextView) convertView.findViewById(R.id.spinner_title);
			holder.distance=(TextView) convertView.findViewById(R.id.spinner_item_count);
			convertView.setTag(holder);
		}
		else{
			holder=(PlacesActivity.ViewHolder) convertView.getTag();
		}
		if(item==null){
			Log.e("", "Item is null, check");
		}
		else{
			holder.title.setText(item.label);
			Time time= new Time();
			time.setToNow();
			// Converts now to today's Julian day and back, so time holds local midnight today and
			// events that started earlier today still count.
			int jDay=Time.getJulianDay(System.currentTimeMillis(), time.gmtoff);
			time.setJulianDay(jDay);
			
			
			if(parentItems){
				// With catId -1 and no ageId, every upcoming event is counted; with an ageId, only
				// events whose event_type contains that text are counted, through a bound LIKE
				// argument.
				if(item.catId==-1 && item.ageId==null){
					Cursor c=resolver.query(new Events().getContentUri(),
							new String[]{"_id","event_cat_id","event_time_start","event_time_end"}, "(event_time_start >= "+  time.toMillis(false)+ ")", null, null); 
					int count=c.getCount();
					c.close();
					holder.distance.setText("("+count+")");
				}
				else if(item.catId==-1 && item.ageId!=null){
					Cursor c=resolver.query(new Events().getContentUri(),
							new String[]{"_id","event_type","event_time_start","event_time_end"}, "(event_time_start >= "+  time.toMillis(false)+ ") AND event_type like ?", new String[]{"%"+item.ageId+"%"}, null); 
					int count=c.getCount();
					c.close();
					holder.distance.setText("("+count+")");
				}
				else{
				//Query to get all sub categories ID's of this category
				Cursor subcat=resolver.query(new EventCategories().getContentUri(), null, "parent = ?", new String[]{item.catId+""}, null);
				// Collects the cat_id of each category whose parent is this item; it stays empty
				// when there are none.
				int[] ids= new int[0];
				if(subcat.moveToFirst()){
					ids=new int[subcat.getCount()];
					int i = 0;
					do{
						ids[i]=subcat.getInt(subcat.getColumnIndex("cat_id"));
						i++;
					}while(subcat.moveToNext());
				}
				subcat.close();
				
				Cursor c;
				// Turns the id array into an SQL list, e.g. {3, 7} gives "[3, 7]" and then "(3,
				// 7)".
				String idsString=Arrays.toString(ids);
				idsString=idsString.replace("[", "(");
				idsString=idsString.replace("]",")");
				
				// With NOT_FROM_KULTUNAUT set, the count matches the item's own catId, and the
				// collected sub-category ids go unused.
				if(CultureApplication.NOT_FROM_KULTUNAUT){
					c=resolver.query(new Events().getContentUri(),
							new String[]{"_id","event_cat_id","event_time_start","event_time_end"}, 
							"(event_time_start >= "+  time.toMillis(false)+ ") AND event_cat_id = "+item.catId, null, null);
				}
				else{
					c=resolver.query(new Events().getContentUri(),
							new String[]{"_id","event_cat_id","event_time_start","event_time_end"}, 
							"(event_time_start >= "+  time.toMillis(false)+ ") AND event_cat_id in "+idsString, null, null); 
				}

				
				int count=c.getCount();
				c.close();
				holder.distance.setText("("+count+")");
				}
			}
			else{//If not drawing a parent item, this is a child item
				// For child items, an ageId switches the count to the item's sub-categories;
				// otherwise it counts events with exactly this catId, bound as a selection
				// argument.
				if(item.ageId!=null){
					//Query to get all sub categories ID's of this category
					Cursor subcat=resolver.query(new EventCategories().getContentUri(), null, "parent = ?", new String[]{item.catId+""}, null);
					int[] ids= new int[0];
					if(subcat.moveToFirst()){
						ids=new int[subcat.getCount()];
						int i = 0;
						do{
							ids[i]=subcat.getInt(subcat.getColumnIndex("cat_id"));
							i++;
						}while(subcat.moveToNext());
					}
					subcat.close();
					
					String idsString=Arrays.toString(ids);
					idsString=idsString.replace("[", "(");
					idsString=idsString.replace("]",")");
					Cursor c=resolver.query(new Events().getContentUri(),
							new String[]{"_id","event_cat_id","event_time_start","event_time_end"}, 
							"(event_time_start >= "+  time.toMillis(false)+ ") AND event_cat_id in "+idsString, null, null); 
					int count=c.getCount();
					c.close();
					holder.distance.setText("("+count+")");
				}
				else{
					Cursor c=resolver.query(new Events().getContentUri(),
							new String[]{"_id","event_cat_id","event_time_start","event_time_end"}, 
							"(event_time_start >= "+  time.toMillis(false)+ ") AND event_cat_id = ?", new String[]{item.catId+""}, null); 
					int count=c.getCount();
					c.close();
					holder.distance.setText("("+count+")");
				}
				
			}
			
			
		}
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The closed spinner shows only the label, so no count query runs here.
		EventsActivity.CatItem item= (EventsActivity.CatItem) getItem(position);
		PlacesActivity.ViewHolder holder;
		if(convertView==null){
			convertView= inflater.inflate(R.layout.spinner_row_events, parent,false);
			holder= new PlacesActivity.ViewHolder();
			holder.title=(TextView)convertView.findViewById(R.id.spinner_title);
			convertView.setTag(holder);
		}
		else{
			holder=(PlacesActivity.ViewHolder) convertView.getTag();
		}
		
		holder.title.setText(item.label);
		
		return convertView;
	}
	

}
