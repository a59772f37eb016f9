/*
 * Adapts hotspot items into a four-kind list: a TOP row with play-all and edit buttons, INDEX
 * section headers, CONTENT rows showing name, lock icon and a three-step signal icon with an edit
 * button, and a BOTTOM row with an item count. getView reuses a recycled view only when its
 * ViewHolder has the same row type, then rebinds button tags and text for the current position.
 * Button handlers are created once per inflated row and read mOnButtonClickListener at click time,
 * so the listener can be set or replaced later. SetTextColor applies one color state list to every
 * row that has a name view.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class ThirdHotspotListAdapter extends ComplexListAdapter {
	private List<? extends ThirdHotspotListItemInfo> list;
	private Context context;
	/**
	 * Child views for one row; only the fields its row type inflates are set, and type lets
	 * getView reject a recycled view of another kind.
	 */
	static class ViewHolder {
		ListItemType type;
		TextView name;
		Button btnAdd;
		ImageView locked;
		ImageView signalLevel;
		Button btnEdit;
		Button btnPlayAll;	
	}
	
	public void refresh(List<? extends ThirdHotspotListItemInfo> l) {
		list = l;
		notifyDataSetChanged();
	}
	
	public ThirdHotspotListAdapter(Context c, List<? extends ThirdHotspotListItemInfo> l) {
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
		return arg0;
	}

	public void setOnButtonClickListener(OnButtonClickListener l) {
		mOnButtonClickListener = l;
	}
	
	private int selectedid;
	public void SetSelectedId(int id)
	{
		selectedid = id;
	}
	public int GetSelectedId()
	{
		return selectedid;
	}

	/**
	 * A color resource id; 0, the default, leaves the layout's own text color.
	 */
	private int textcolorid;
	public void SetTextColor(int colorid)
	{
		textcolorid = colorid;
	}
	@Override  
    public boolean isEnabled(int position) {  
        // index and bottom rows are not clickable
		ThirdHotspotListItemInfo item = (ThirdHotspotListItemInfo)list.get(position);
		if(item.type == ListItemType.TOP) {
			return true;
		} else if(item.type == ListItemType.INDEX) {
			return false;
		} else if(item.type == ListItemType.CONTENT) {
			return true;
		} else if(item.type == ListItemType.BOTTOM) {
			return false;
		} else {
			return true;
		}
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThirdHotspotListItemInfo listItemInfo = list.get(position);
		ViewHolder holder = null;
		if(convertView != null) {
			holder = (ViewHolder)convertView.getTag();
			// For example, a recycled CONTENT view offered for the BOTTOM position fails this
			// check, and a bottom layout is inflated instead.
			if(listItemInfo.type != holder.type)
				convertView = null;
		}
		if(convertView == null) {
			if(listItemInfo.type == ListItemType.TOP) {
				convertView = LayoutInflater.from(context)   
	                    .inflate(R.layout.tracklist_item_top_view, null);  
				holder = new ViewHolder();
				convertView.setTag(holder);  //绑定ViewHolder对象  
				holder.type = listItemInfo.type;
		        holder.btnPlayAll = (Button) convertView
		                    .findViewById(R.id.btn_playall); 
		        // The handler is made once per inflated view; the position it reports comes from
		        // the tag rebound below on every getView call.
		        holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if(mOnButtonClickListener != null)
							mOnButtonClickListener.onClickPlayAll(position);
					}
				});
		        
		        holder.btnEdit = (Button)convertView.findViewById(R.id.btn_edit);
		        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if(mOnButtonClickListener != null)
							mOnButtonClickListener.onClickEdit(position);
					}
				});
			} else if(listItemInfo.type == ListItemType.INDEX) {  
				//如果是头字母项，则直接设置字符即可  
				convertView = LayoutInflater.from(context)   
	                    .inflate(R.layout.tracklist_item_index_view, null);    
				holder = new ViewHolder();
				convertView.setTag(holder);  
				holder.type = listItemInfo.type;
	            holder.name = (TextView) convertView  
	                    .findViewById(R.id.text_name);   
			} else if(listItemInfo.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context)   
	                    .inflate(R.layout.list_item_third_hotspot, null);  
				holder = new ViewHolder();
				convertView.setTag(holder);  //绑定ViewHolder对象  
				holder.type = listItemInfo.type;
	            holder.name = (TextView) convertView  
	                    .findViewById(R.id.text_name); 
	            holder.locked = (ImageView)convertView.findViewById(R.id.img_locked);
	            holder.signalLevel = (ImageView)convertView.findViewById(R.id.img_signal_level);
	            holder.btnEdit = (Button)convertView.findViewById(R.id.btn_edit);
	            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if(mOnButtonClickListener != null)
							mOnButtonClickListener.onClickEdit(position);
					}
				});
			} else if(listItemInfo.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context)   
	                    .inflate(R.layout.tracklist_item_bottom_view, null);  
				holder = new ViewHolder();
				convertView.setTag(holder);  //绑定ViewHolder对象  
				holder.type = listItemInfo.type;
	            holder.name = (TextView) convertView  
	                    .findViewById(R.id.text_name);
			}			
		} else {
			holder = (ViewHolder)convertView.getTag();  
		}
		
		if(listItemInfo.type == ListItemType.TOP)
		{
			// Each TOP button needs the current position as its tag before a click, because the
			// handlers unbox this tag and an untagged button would throw.
			holder.btnPlayAll.setTag(new Integer(position));
			holder.btnEdit.setTag(new Integer(position));
		}
		else if(listItemInfo.type == ListItemType.INDEX)
		{
			
		}
		else if(listItemInfo.type == ListItemType.CONTENT)
		{
			holder.btnEdit.setTag(new Integer(position));
		}
		else if(listItemInfo.type == ListItemType.BOTTOM)
		{
		}
		
		if(listItemInfo.type == ListItemType.TOP) {
			
		} else if(listItemInfo.type == ListItemType.INDEX) {
			holder.name.setText(listItemInfo.name);
		} else if(listItemInfo.type == ListItemType.CONTENT) {
			holder.name.setText(listItemInfo.name);
			// INVISIBLE rather than GONE keeps the icon's space in the row when the hotspot is
			// open.
			if(listItemInfo.locked)
			{
				holder.locked.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.locked.setVisibility(View.INVISIBLE);
			}
			// Levels map to three icons: 1 or less, including 0 and negatives, gives icon_wifi1; 2
			// gives icon_wifi2; 3 or more gives icon_wifi3. For example, level 2 fails the first
			// test and matches the second.
			if(listItemInfo.signalLevel <= 1)
			{
				holder.signalLevel.setBackgroundResource(R.drawable.icon_wifi1);
			}
			else if(listItemInfo.signalLevel <= 2)
			{
				holder.signalLevel.setBackgroundResource(R.drawable.icon_wifi2);
			}
			else
			{
				holder.signalLevel.setBackgroundResource(R.drawable.icon_wifi3);
			}
		} else if(listItemInfo.type == ListItemType.BOTTOM) {
			// BOTTOM rows show the count passed to the item's int constructor; for example, 7
			// becomes "7 items".
			holder.name.setText(getBottomText(listItemInfo.total));
		} else {
			// do nothing
		}
		// The null check skips TOP rows, which inflate no name view, and the color is reapplied on
		// each bind of a recycled row.
		if(textcolorid != 0 && holder.name != null){
			holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		}
		return convertView;
	}
	
	public
	String getBottomText(int total) {
		return total + " items";
	}

	/**
	 * Receives button clicks with the row position taken from the button's tag.
	 */
	public interface OnButtonClickListener {
		void onClickAdd(int position);
		void onClickPlayAll(int position);
		void onClickEdit(int position);
	}

}
