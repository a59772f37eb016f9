/*
 * Binds a list of track items to rows of four kinds: a header with play-all and edit buttons, a
 * group heading, a content row with a name, a subtitle and an edit button, and a footer showing a
 * count. getView picks the layout from each item's type and caches the row's child views in a
 * holder stored as the row's tag. It reuses a recycled row only when that holder's type matches
 * the item. Button taps reach the action listener with the row position read from the button's
 * tag, so binding must rewrite that tag every time a row is shown.
 */
package app.tracklist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.dms500.AppContext;

import java.util.List;

public class FavoriteListAdapter extends IndexedListAdapter
{
	/**
	 * Used to inflate row layouts and to read string and color resources.
	 */
	public Context context;
	
	/**
	 * Rows in display order; getCount, getItem, getView and isEnabled index straight into it, so
	 * every position is a list index.
	 */
	public List<? extends TrackItem> items;
	
	/**
	 * Caches the child views of one inflated row; views a layout lacks stay null, e.g. a header
	 * holder has no title or artist.
	 */
	static public class FavoriteViewHolder
	{
		/**
		 * Type the row was inflated for, compared with the next item's type to decide whether a
		 * recycled row still fits.
		 */
		public ListItemType type;
		
		public TextView title;
		
		public TextView artist;
		
		public View playAllView;
		public View editView;
	}
	
	/**
	 * Color state list resource for row text; 0 leaves the layouts' own colors in place.
	 */
	public int textColorRes;
	
	/**
	 * Receives header and edit taps; while null, taps are ignored.
	 */
	public FavoriteActionListener actionListener;
	
	public FavoriteListAdapter(Context context, List<? extends TrackItem> items)
	{
		this.context = context;
		this.items = items;
	}
	
	public void setPosition(int position)
	{
	}
	
	public void setTextColorRes(int resId)
	{
		textColorRes = resId;
	}
	
	/**
	 * Replaces the whole list and notifies the adapter's observers so visible rows are bound again
	 * against the new data.
	 */
	public void setItems(List<? extends TrackItem> items)
	{
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	public void setActionListener(FavoriteActionListener actionListener)
	{
		this.actionListener = actionListener;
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
		TrackItem item = items.get(position);
		FavoriteViewHolder holder = null;
		// A recycled row built for another type has the wrong layout and holder, so it is dropped
		// and a fresh one is inflated below.
		if(view != null)
		{
			holder = (FavoriteViewHolder)view.getTag();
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
				holder = new FavoriteViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.playAllView = view.findViewById(R.id.btn_playall);
				// In off-car mode the play-all button is hidden but keeps its space, because
				// INVISIBLE is used rather than GONE.
				if(AppContext.getInstance().mInOffCarMode)
				{
					holder.playAllView.setVisibility(View.INVISIBLE);
				}
				// The listener is created once per inflated view and reads the position from the
				// tag, because the same view is later reused for other positions.
				holder.playAllView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer)v.getTag();
						if(actionListener != null)
						{
							actionListener.onPlayAllClick(position);
						}
					}
				});
				
				holder.editView = view.findViewById(R.id.btn_edit);
				holder.editView.setOnClickListener(new View.OnClickListener()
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
				holder = new FavoriteViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
			}
			else if(item.type == ListItemType.CONTENT)
			{
				view = LayoutInflater.from(context).inflate(R.layout.favoritelist_item_view, null);
				holder = new FavoriteViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
				holder.artist = (TextView)view.findViewById(R.id.text_artist);
				
				holder.editView = view.findViewById(R.id.btn_edit);
				// A focusable child in a list row keeps the row from receiving item clicks, so the
				// button is made non-focusable.
				holder.editView.setFocusable(false);
				holder.editView.setOnClickListener(new View.OnClickListener()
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
				holder = new FavoriteViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
			}
		}
		else
		{
			holder = (FavoriteViewHolder)view.getTag();
		}
		// Position tags are rewritten on every bind, whether the row is new or recycled.
		if(item.type == ListItemType.TOP)
		{
			holder.playAllView.setTag(new Integer(position));
			holder.editView.setTag(new Integer(position));
		}
		else if(item.type == ListItemType.INDEX)
		{
		}
		else if(item.type == ListItemType.CONTENT)
		{
			holder.editView.setTag(new Integer(position));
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
			// The subtitle is the title, the middle-dot string and then the artist, or only the
			// artist when there is no title; e.g. title "Live" and artist "Band" give "Live", the
			// dot, "Band".
			String artistText = "";
			if(item.title != null)
			{
				artistText = item.title + context.getResources().getString(R.string.middle_dot);
			}
			artistText += item.artist;
			holder.artist.setText(artistText);
		}
		else if(item.type == ListItemType.BOTTOM)
		{
			// Footer text is the item's index followed by the songs unit string, e.g. 12 becomes
			// "12" plus the unit.
			holder.title.setText(item.index + context.getResources().getString(R.string.songs_unit));
		}
		
		if(textColorRes != 0)
		{
			// The color state list is applied to the row text
			ColorStateList colors = context.getResources().getColorStateList(textColorRes);
			// Header holders have no title or artist, so each view is checked before it is
			// colored.
			if(holder.title != null)
			{
				holder.title.setTextColor(colors);
			}
			if(holder.artist != null)
			{
				holder.artist.setTextColor(colors);
			}
		}
		
		return view;
	}
	
	public static interface FavoriteActionListener
	{
		void onEditClick(int position);
		
		void onPlayAllClick(int position);
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Header and content rows are clickable, group headings and footers are not, and any other
		// type defaults to clickable.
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
}
