/*
 * Binds a mixed list of album search results to a list view, where each item's type picks one of
 * four row layouts: a TOP bar with play-all and edit buttons, INDEX headings, CONTENT album rows
 * and a BOTTOM total line. getView reuses or inflates a row, tags the buttons with their position,
 * fills the fields and reports rows without a cover through OnButtonClickListener so the caller
 * can supply one. Subclasses provide the footer text, and refresh swaps in a new list.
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

import java.util.Date;
import java.util.List;

public abstract class AllSearchAlbumListAdapter extends ComplexListAdapter{
	private Context context;
	private String TAG = "AllSearchAlbumListAdapter";
    private List<? extends AllSearchAlbumListItemInfo> list;
    private int selectedid;
    private int textcolorid;
	private Drawable mDrawableCover;
    /**
     * Receives button clicks and missing-cover notices; each call site checks it for null, so
     * leaving it unset only drops those events.
     */
    OnButtonClickListener mOnButtonClickListener;

	public AllSearchAlbumListAdapter(Context context, List<? extends AllSearchAlbumListItemInfo> list)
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
		// Ids are plain positions, so they do not follow an item across refresh.
		return position;
		
	}
	
	public void refresh(List<? extends AllSearchAlbumListItemInfo> list) 
	{
		// Keeps the caller's list itself rather than a copy, so later changes to that list show up
		// after the next notify.
		this.list = list;
		notifyDataSetChanged();
	}

	public void setOnButtonClickListener(OnButtonClickListener listener)
	{
		mOnButtonClickListener = listener;
	}
	
    public void SetSelectedId(int id)
    {
    	// Stored for callers only; getView does not read it.
    	selectedid = id;
    }
    
    public int GetSelectedId()
    {
		return selectedid;
	}

    public void SetTextColor(int colorid)
    {
    	// Zero means no override; otherwise it is a color-state-list resource applied to every
    	// row's name text.
    	textcolorid = colorid;
	}
	public void setDefaultCoverDrawable(Drawable drawable)
	{
		mDrawableCover = drawable;
	}

	@Override
    public boolean isEnabled(int position) 
	{
		// INDEX headings and the BOTTOM total cannot be clicked; TOP, CONTENT and any other type
		// can.
		AllSearchAlbumListItemInfo iteminfo = list.get(position);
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
		AllSearchAlbumListItemInfo item = list.get(position);
		// A recycled row is kept only if it was built for the same item type, since each type has
		// its own layout and holder fields; otherwise a new row is inflated.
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
						// The position is read from the button's tag at click time, because this
						// listener is attached once per row while the row may since have been
						// bound to another position.
						int position = (Integer)v.getTag();
						if(mOnButtonClickListener != null)
							mOnButtonClickListener.onClickPlayAll(position);
					}
				});

				holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setFocusable(false);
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
				convertView = LayoutInflater.from(context).inflate(R.layout.allsearch_albumlist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;

				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
				holder.sourceImage = (ImageView) convertView.findViewById(R.id.img_src);
				holder.artistName = (TextView) convertView.findViewById(R.id.text_artist);
				holder.grade = (TextView) convertView.findViewById(R.id.text_grade);
				holder.category = (TextView) convertView.findViewById(R.id.text_category);
				holder.gmtPublish = (TextView) convertView.findViewById(R.id.text_gmt_publish);
				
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
			// Re-tagged on every bind so a click reports the row's current position.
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
			if(item.srcImagId > 0)
				holder.sourceImage.setImageResource(item.srcImagId);

			holder.name.setText(item.name);
			// Falls back to the default cover and then asks the listener to supply one; this
			// repeats on every bind while the item still has no cover.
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
			holder.artistName.setText(item.artistName);
			// grade is a Number, so joining it with an empty string prints it as it is, for
			// example 8 or 4.5.
			if(item.grade != null)
				holder.grade.setText(item.grade + "");
			else
				holder.grade.setText("");
			if(item.category != null)
				holder.category.setText(item.category);
			else
				holder.category.setText("");
			// gmtPublish holds seconds since the epoch, with -1 meaning no date; the long
			// multiplier keeps the millisecond value from overflowing int, and the date is printed
			// as year-month-day in the local zone, so 86400 gives 1970-01-02 in UTC.
			if(item.gmtPublish != -1)
			{
				Date tmpDate = new Date(item.gmtPublish*1000l);
				holder.gmtPublish.setText(String.format("%d-%02d-%02d", tmpDate.getYear()+1900, tmpDate.getMonth()+1, tmpDate.getDate()));
			}
			else
				holder.gmtPublish.setText("");
			// The container's tag shows whether the layout listener was already added, and it is
			// set to the current holder on every bind so the listener always reaches the current
			// name view.
			final View parentView = convertView.findViewById(R.id.album_image_page);
			boolean firstBind = parentView.getTag() == null;
			parentView.setTag(holder);
			if(firstBind)
			parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				int mOldWidth;

				@Override
				public void onGlobalLayout()
				{
					// Acts only when the width changes from the last seen value, which starts at
					// 0, so the name limit is set on the first real layout and on each resize; a
					// 600 px container with a 40 px icon leaves the name at most 555 px.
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
		else if(item.type == ListItemType.BOTTOM)
		{
			// Subclasses turn the total count into the footer text.
			holder.name.setText(getBottomText(item.total));
		}
		
		// TOP rows have no name view, hence the null check.
		if(textcolorid != 0 && holder.name != null)
			holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		
	    return convertView;
	}

	public abstract String getBottomText(int count);
    
	/**
	 * Caches a row's views together with the type it was inflated for; only the fields used by
	 * that type's layout are set.
	 */
	static class ViewHolder
	{
		ListItemType type;
		
		Button btnPlayAll;
		Button btnEdit;

		TextView name;
		ImageView coverImage;
		ImageView sourceImage;
		TextView artistName;
		TextView grade;
		TextView category;
		TextView gmtPublish;
	}
	
	/**
	 * Each method gets the adapter position of the row that raised the event.
	 */
	public interface OnButtonClickListener
	{
		void onClickPlayAll(int position);
		void onClickAdd(int position);
		void onClickEdit(int position);
		void onCoverDrawableNull(int position);
	}
}
