/*
 * Binds a mixed list of artist search results to a list view, choosing a row layout per item type:
 * a TOP bar with play-all and edit buttons, INDEX headings, CONTENT artist rows and a BOTTOM total
 * line. getView reuses or inflates the row, tags the buttons with their position, and fills
 * CONTENT rows with the name, cover, source icon and a count whose wording depends on src_type. A
 * missing cover is reported through OnButtonClickListener, subclasses provide the footer text, and
 * refresh replaces the backing list.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public abstract class AllSearchArtistListAdapter extends ComplexListAdapter{
	private Context context;
	private String TAG = "AllSearchArtistListAdapter";
    private List<? extends AllSearchArtistListItemInfo> list;
    private int selectedid;
    private int textcolorid;
    /**
     * Every call site checks this for null, so without a listener clicks and missing-cover notices
     * are simply dropped.
     */
    OnButtonClickListener mOnButtonClickListener;
	private Drawable mDrawableCover;

	public AllSearchArtistListAdapter(Context context, List<? extends AllSearchArtistListItemInfo> list)
	{
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, not artist ids; the artist id stays on the item.
		return position;
		
	}
	
	public void refresh(List<? extends AllSearchArtistListItemInfo> list) 
    {
		// Holds the caller's list itself; call again or notify after changing it.
		this.list = list;
		notifyDataSetChanged();
	}

	public void setOnButtonClickListener(OnButtonClickListener listener)
	{
		mOnButtonClickListener = listener;
	}
	
    public void SetSelectedId(int id)
    {
    	// Stored and returned only; getView does not use it.
    	selectedid = id;
    }
    
    public int GetSelectedId()
    {
		return selectedid;
	}
    

	public void setDefaultCoverDrawable(Drawable drawable)
	{
		mDrawableCover = drawable;
	}

    public void SetTextColor(int colorid)
    {
    	textcolorid = colorid;
	}
    
	@Override
    public boolean isEnabled(int position) 
	{
		// INDEX headings and the BOTTOM total are not clickable; TOP, CONTENT and any other type
		// are.
		AllSearchArtistListItemInfo iteminfo = list.get(position);
    	if(iteminfo.type == ListItemType.TOP)
    	{
    		return true;
    	}
    	else if(iteminfo.type == ListItemType.INDEX)
    	{
    		return false;
    	}
    	else if(iteminfo.type == ListItemType.CONTENT)
    	{
    		return true;
    	}
    	else if(iteminfo.type == ListItemType.BOTTOM)
    	{
    		return false;
    	}
    	return true;
	}
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		AllSearchArtistListItemInfo item = list.get(position);
		
		// A recycled row is dropped when its holder was built for another type, because each type
		// inflates a different layout.
		if(convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
			if(item.type != holder.type) 
			{
				convertView = null;
			}
		}
		
		if (convertView == null)
		{
			if(item.type == ListItemType.TOP)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;

				holder.btnPlayAll = (Button) convertView.findViewById(R.id.btn_playall);
				holder.btnPlayAll.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The tag is read when the click happens, since the row may have been
						// rebound to a new position after this listener was attached.
						int position = (Integer)v.getTag();
						if(mOnButtonClickListener != null)
							mOnButtonClickListener.onClickPlayAll(position);
					}
				});

				holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer)v.getTag();
						if(mOnButtonClickListener != null)
							mOnButtonClickListener.onClickEdit(position);
					}
				});
			}
			else if(item.type == ListItemType.INDEX)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;

				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				
			}
			else if(item.type == ListItemType.CONTENT)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.allsearch_artistlist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;

				holder.sourceImage = (ImageView) convertView.findViewById(R.id.img_src);
				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
				holder.countLikes = (TextView) convertView.findViewById(R.id.text_count_likes);
			}
			else if(item.type == ListItemType.BOTTOM)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;

				holder.name = (TextView) convertView.findViewById(R.id.text_name);
			}
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(item.type == ListItemType.TOP)
		{
			// Refreshed on every bind so clicks carry the current position.
			holder.btnPlayAll.setTag(new Integer(position));
			holder.btnEdit.setTag(new Integer(position));
		}
		else if(item.type == ListItemType.INDEX)
		{
			
		}
		else if(item.type == ListItemType.CONTENT)
		{
			
		}
		else if(item.type == ListItemType.BOTTOM)
		{
			
		}
		
		if(item.type == ListItemType.TOP)
		{
			
		}
		else if(item.type == ListItemType.INDEX)
		{
			holder.name.setText(item.name);
		}
		else if(item.type == ListItemType.CONTENT)
		{
			// Cleared when there is no positive source id, so a recycled row does not keep another
			// item's icon.
			if(item.srcImagId > 0)
				holder.sourceImage.setImageResource(item.srcImagId);
			else
				holder.sourceImage.setImageDrawable(null);

			// src_type 2 appends the English name in brackets, so name A and English name B show
			// as A(B); src_types 0 and 1 show the name alone.
			if(item.src_type == 2)
			{
				holder.name.setText(item.name + "(" + item.englishName + ")");
			}
			else if(item.src_type == 0 || item.src_type == 1)
			{
				holder.name.setText(item.name);
			}

			// Uses the default cover when none is loaded and then asks the listener to fetch one,
			// on every bind until the item has a cover.
			if(item.getCoverImage() != null)
				holder.coverImage.setImageDrawable(item.getCoverImage());
			else
				holder.coverImage.setImageDrawable(mDrawableCover);

			if(item.getCoverImage() == null)
			{
				if(mOnButtonClickListener != null)
				{
					mOnButtonClickListener.onCoverDrawableNull(position);
				}
			}
			// From 10000 up the count is shown in units of ten thousand with integer division, so
			// 25300 becomes 2 followed by the unit string; src_type 2 adds the fans label,
			// src_type 0 the songs unit, and other types show nothing.
			if(item.src_type == 2)
			{
				if(item.countLikes >= 10000)
				{
					holder.countLikes.setText(item.countLikes/10000 + context.getResources().getString(R.string.count_unit_10_thousand) + context.getResources().getString(R.string.fans));
				}
				else
				{
					holder.countLikes.setText(item.countLikes + context.getResources().getString(R.string.fans));
				}
				
			}
			else if(item.src_type == 0)
			{
				if(item.countLikes >= 10000)
				{
					holder.countLikes.setText(item.countLikes/10000 + context.getResources().getString(R.string.count_unit_10_thousand) + context.getResources().getString(R.string.songs_unit));
				}
				else
				{
					holder.countLikes.setText(item.countLikes + context.getResources().getString(R.string.songs_unit));
				}
			}
			else
			{
				holder.countLikes.setText("");
			}
			
			final View parentView = convertView.findViewById(R.id.album_image_page);
			// The container's tag equals the holder once its listener is added; a newly inflated
			// row has a new holder, so each inflated row gets one listener.
			if(parentView.getTag() != holder)
			{
			parentView.setTag(holder);
			parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				int mOldWidth;

				@Override
				public void onGlobalLayout()
				{
					// Works only when the width differs from the last seen one, starting at 0; a
					// 600 px container with a 40 px icon caps the name at 555 px.
					int cur_width = parentView.getRight() - parentView.getLeft();
					
					if(mOldWidth != cur_width)
					{
						ViewHolder holder = (ViewHolder) parentView.getTag();
						
						// leave room for the source icon next to the name
						int icon_width = context.getResources().getDrawable(R.drawable.icon_xmly).getIntrinsicWidth();
						holder.name.setMaxWidth(cur_width - icon_width - 5);
						
						mOldWidth = cur_width;
					}
				}
							
			});
			}
		}
		else if(item.type == ListItemType.BOTTOM)
		{
			// Subclasses format the total for the footer.
			holder.name.setText(getBottomText(item.total));
		}
		
		// Only TOP rows lack a name view, which the null check skips.
		if(textcolorid != 0 && holder.name != null)
			holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));

	    return convertView;
	}

	public abstract String getBottomText(int count);

	/**
	 * Per-row view cache plus the type the row was inflated for; fields not used by that type's
	 * layout stay null.
	 */
	static class ViewHolder
	{
		ListItemType type;
		
		Button btnPlayAll;
		Button btnEdit;

		TextView name;
		TextView countLikes;
		ImageView coverImage;
		ImageView sourceImage;
	}
  
	/**
	 * Positions passed are adapter positions of the row that raised the event.
	 */
	public interface OnButtonClickListener
	{
		void onClickPlayAll(int position);
		void onClickAdd(int position);
		void onClickEdit(int position);
		void onCoverDrawableNull(int position);
	}
}
