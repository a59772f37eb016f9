/*
 * Binds Wi-Fi items to header, group heading, network and item-count footer rows. getView picks
 * the layout by item type and caches child views in a holder kept as the row's tag. A recycled row
 * is reused only when its holder's type matches the item; otherwise a new row is inflated. Header
 * and network rows carry buttons whose taps go to the action listener with the row position read
 * from the button's tag, which is refreshed on every bind. Network rows show only the item's name,
 * and the footer shows the item count through formatCount.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public class WifiListAdapter extends IndexedListAdapter
{
	public Context context;
	
	/**
	 * Rows in display order; every position is an index into this list.
	 */
	public List<? extends WifiItem> items;
	
	/**
	 * Header holders fill only the two buttons, heading and footer holders only the title, and
	 * network holders the title and the edit button.
	 */
	static public class WifiViewHolder
	{
		public ListItemType type;
		
		public TextView title;
		
		public Button playAllButton;
		public Button editButton;
	}
	
	/**
	 * No method in this class assigns it, so it stays 0 unless the public field is set directly.
	 */
	public int textColorRes;
	
	/**
	 * Also set only through the public field, since this class has no setter for it; while null,
	 * taps do nothing.
	 */
	public WifiActionListener actionListener;
	
	public WifiListAdapter(Context context, List<? extends WifiItem> items)
	{
		this.context = context;
		this.items = items;
	}
	
	public void setItems(List<? extends WifiItem> items)
	{
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		WifiItem item = items.get(position);
		WifiViewHolder holder = null;
		if(view != null)
		{
			holder = (WifiViewHolder)view.getTag();
			// A recycled row built for another type is dropped so that the matching layout is
			// inflated.
			if(item.type != holder.type)
			{
				view = null;
			}
		}
		
		if(view == null)
		{
			if(item.type == ListItemType.TOP)
			{
				view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
				holder = new WifiViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				// Cast to Button, so the layout's view must be a Button or a ClassCastException is
				// thrown.
				holder.playAllButton = (Button)view.findViewById(R.id.btn_playall);
				holder.playAllButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The position comes from the tag written during binding, not from the
						// row's first position.
						int position = (Integer)v.getTag();
						if(actionListener != null)
						{
							actionListener.onPlayAllClick(position);
						}
					}
				});
				holder.editButton = (Button)view.findViewById(R.id.btn_edit);
				holder.editButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer)v.getTag();
						if(actionListener != null)
						{
							actionListener.onEditClick(position);
						}
					}
				});
			}
			else if(item.type == ListItemType.INDEX)
			{
				view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new WifiViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
			}
			else if(item.type == ListItemType.CONTENT)
			{
				view = LayoutInflater.from(context).inflate(R.layout.list_item_wifi, null);
				holder = new WifiViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
				
				// Unlike the track adapters, this edit button is left focusable.
				holder.editButton = (Button)view.findViewById(R.id.btn_edit);
				holder.editButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer)v.getTag();
						if(actionListener != null)
						{
							actionListener.onEditClick(position);
						}
					}
				});
			}
			else if(item.type == ListItemType.BOTTOM)
			{
				view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new WifiViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
			}
		}
		else
		{
			holder = (WifiViewHolder)view.getTag();
		}
		
		// Position tags are rewritten on every bind because recycled rows move between positions.
		if(item.type == ListItemType.TOP)
		{
			holder.playAllButton.setTag(new Integer(position));
			holder.editButton.setTag(new Integer(position));
		}
		else if(item.type == ListItemType.INDEX)
		{
		}
		else if(item.type == ListItemType.CONTENT)
		{
			holder.editButton.setTag(new Integer(position));
		}
		else if(item.type == ListItemType.BOTTOM)
		{
		}
		
		if(item.type == ListItemType.TOP)
		{
		}
		else if(item.type == ListItemType.INDEX)
		{
			holder.title.setText(item.name);
		}
		else if(item.type == ListItemType.CONTENT)
		{
			holder.title.setText(item.name);
		}
		else if(item.type == ListItemType.BOTTOM)
		{
			// Footer text comes from formatCount, e.g. an itemCount of 3 shows "3 items".
			holder.title.setText(formatCount(item.itemCount));
		}
		
		if(textColorRes != 0)
		{
			// The color state list is looked up but not applied
			context.getResources().getColorStateList(textColorRes);
		}
		
		return view;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Header and network rows are clickable, headings and footers are not, and any other type
		// defaults to clickable.
		ListItemType type = items.get(position).type;
		if(type == ListItemType.TOP)
		{
			return true;
		}
		else if(type == ListItemType.INDEX)
		{
			return false;
		}
		else if(type == ListItemType.CONTENT)
		{
			return true;
		}
		else if(type == ListItemType.BOTTOM)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Appends a fixed English suffix to the number, e.g. 7 gives "7 items".
	 */
	public String formatCount(int count)
	{
		//format item count
		return count + " items";
	}
	
	public static interface WifiActionListener
	{
		void onEditClick(int position);
		
		void onPlayAllClick(int position);
	}
}
