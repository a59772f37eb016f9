/*
 * Feeds a list view with search-history rows: CONTENT rows show a term with a delete button, and a
 * BOTTOM row holds a clear-all button. Both buttons report through OnButtonClickListener, and
 * getView stores the row position on each delete button so its click handler can pass it on.
 * refresh swaps in a new list reference and redraws. With no listener set, clear-all empties that
 * same list itself.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class SearchHistoryListAdapter extends ComplexListAdapter {
	private List<? extends SearchHistoryListItemInfo> list;
	private Context context;
	/**
	 * Caches a row's child views and row type so recycled rows skip findViewById; fields that a
	 * row's layout does not use stay null.
	 */
	static class ViewHolder {
		ListItemType type;
		TextView name;
		ImageButton deleteBtn;
		Button clearAllBtn;
	}
	
	public void refresh(List<? extends SearchHistoryListItemInfo> l) {
		list = l;
		notifyDataSetChanged();
	}
	
	public SearchHistoryListAdapter(Context c, List<? extends SearchHistoryListItemInfo> l) {
		context = c;
		list = l;
	}
	OnButtonClickListener mOnButtonClickListener;
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public void setOnButtonClickListener(OnButtonClickListener l) {
		mOnButtonClickListener = l;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchHistoryListItemInfo listItemInfo = list.get(position);
		ViewHolder holder = null;
		if(convertView != null) {
			holder = (ViewHolder)convertView.getTag();
			// A recycled view built for another row type is dropped, so a fresh layout of the
			// right kind is inflated below.
			if(listItemInfo.type != holder.type)
				convertView = null;
		}
		if(convertView == null) {
			if(listItemInfo.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context)   
	                    .inflate(R.layout.search_history_item_view, null);  
				holder = new ViewHolder();
				convertView.setTag(holder);  //bind the data with convertView
				holder.type = listItemInfo.type;
	            holder.name = (TextView) convertView  
	                    .findViewById(R.id.history_content_tv); 
	            holder.deleteBtn = (ImageButton)convertView.findViewById(R.id.history_delete_btn);
	            // The delete handler is attached only if a listener is already set when the row is
	            // first inflated, so call setOnButtonClickListener before the list renders.
	            if(mOnButtonClickListener != null)
	            	holder.deleteBtn.setOnClickListener(new View.OnClickListener(){
	    
						@Override
						public void onClick(View v) {
							int position = (Integer)v.getTag();
							if(mOnButtonClickListener != null)
								mOnButtonClickListener.onClickDelete(position);
						}
	                });
	            // Keeps the button from taking focus so the row itself still receives list item
	            // clicks.
	            holder.deleteBtn.setFocusable(false);
			}
			if(listItemInfo.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context)   
	                    .inflate(R.layout.search_history_bottom_view, null);  
				holder = new ViewHolder();
				convertView.setTag(holder);  //bind the data with convertView
	            holder.clearAllBtn = (Button)convertView.findViewById(R.id.histroy_clearall_btn);
	            
	            holder.clearAllBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mOnButtonClickListener != null)
							mOnButtonClickListener.clearAllClick();
						else
						{
							// Clears the caller's list in place, since the constructor and refresh
							// keep its reference, so that list must support clear().
							list.clear();
							notifyDataSetChanged();
						}		
					}
				});
			}			
		} else {
			holder = (ViewHolder)convertView.getTag(); 			
		}
		if(listItemInfo.type == ListItemType.CONTENT) {
			// Set on every bind because recycled rows move between positions; the delete handler
			// reads this tag to report the current one.
			holder.deleteBtn.setTag(new Integer(position));
            holder.name.setText(listItemInfo.name);
		}
		return convertView;
	}

	public interface OnButtonClickListener {
		void onClickDelete(int position);
		void clearAllClick();
	}

}
