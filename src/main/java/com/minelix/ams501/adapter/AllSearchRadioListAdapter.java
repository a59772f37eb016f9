/*
 * Binds a mixed list of radio search results to ListView rows, choosing one of four layouts from
 * each item's type: a TOP header with play-all and edit buttons, an INDEX title, a CONTENT row for
 * one station with its own edit button, and a BOTTOM summary. Callers set the list, and may set a
 * default cover, a text color resource and an OnButtonClickListener. getView reuses a recycled row
 * only when its holder type matches, binds the item, and then applies the text color if one is
 * set. Subclasses supply only the bottom-row text.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.AppLog;

import java.util.List;

public abstract class AllSearchRadioListAdapter extends ComplexListAdapter {

	public abstract String getBottomText( int count );
	/**
	 * Log tag used when the name column is resized after a layout pass.
	 */
	private String TAG = "AllSearchRadioListAdapter";
	private Context context;
	private List<? extends AllSearchRadioListItemInfo> list;
	/**
	 * May stay null; each click handler and callback site checks it first.
	 */
	OnButtonClickListener mOnButtonClickListener;
    private int selectedid; 
    /**
     * Color state list resource applied to the row's text views at the end of getView; 0 keeps the
     * layout's own colors.
     */
    private int textcolorid;
    private Drawable mDrawableCover;
    /**
     * Holds one inflated row's child views, stored as the row's tag. btnPlayAll and btnEdit are
     * plain Views, since only their click listener, focus flag and tag are used. Fields that the
     * row's layout lacks stay null.
     */
    static class ViewHolder {
		TextView name;
		ImageView sourceImage;
		ImageView coverImage ;
		TextView intro;
		TextView playCount;
		View btnPlayAll ;
		View btnEdit ;
		ListItemType type ;
	}
    
	 public interface OnButtonClickListener {
	        public void onClickPlayAll(int position);
	        public void onClickEdit( int position  );
	        public void onClickAdd( int position  );
	        public void onCoverDrawableNull( int position  );
	 }

	/**
	 * Keeps the given list by reference; it must be non-null before the list view asks for the
	 * count.
	 */
	public AllSearchRadioListAdapter(Context context, List<? extends AllSearchRadioListItemInfo> list) {
		this.context = context;
		this.list = list;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Replaces the backing list and notifies observers, which makes the list view call getCount
	 * and getView again.
	 */
	public void refresh(List<? extends AllSearchRadioListItemInfo> list)
	{
		this.list = list;
		notifyDataSetChanged();
	}
	
	public void setOnButtonClickListener( OnButtonClickListener onButtonClickListener )
	{
		mOnButtonClickListener = onButtonClickListener;
	}
	
	 public void SetSelectedId( int id )
	    {
	    	selectedid = id;
	    }
	   
	    public int GetSelectedId()
	    {
	    	return selectedid;
	    }
	    
	   public void SetTextColor(int colorid)
	    {
	    	textcolorid = colorid;
	    }
	   
	    public void setDefaultCoverDrawable( Drawable drawable )
	    {
	    	mDrawableCover = drawable;
	    }
	    
	/**
	 * INDEX and BOTTOM rows are not clickable as items; TOP, CONTENT and any item whose type
	 * matches none of the four stay enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		AllSearchRadioListItemInfo allSearchRadioListItemInfo = list.get(position);
		if( allSearchRadioListItemInfo.type == ListItemType.TOP )
		{
			return true;
		}
		else if( allSearchRadioListItemInfo.type == ListItemType.INDEX )
		{
			return false;
		}
		else if( allSearchRadioListItemInfo.type == ListItemType.CONTENT)
		{
			return true;
		}
		else if( allSearchRadioListItemInfo.type == ListItemType.BOTTOM )
		{
			return false;
		}
			
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder holder = null;
		
		AllSearchRadioListItemInfo allSearchRadioListItemInfo = list.get(position);
		
		// A recycled row is reused only if its holder was made for the same type, since each
		// layout has different children; otherwise a fresh row is inflated below.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (allSearchRadioListItemInfo.type != holder.type)
				convertView = null;
		}

		if (convertView == null) {
			if (allSearchRadioListItemInfo.type == ListItemType.TOP) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
		        holder = new ViewHolder();
		        convertView.setTag(holder);
		        holder.type = allSearchRadioListItemInfo.type;
		        holder.btnPlayAll = convertView.findViewById(R.id.btn_playall);
		        // Keeps the button from taking focus from its row, which in a ListView would stop
		        // the row itself from receiving item clicks.
		        holder.btnPlayAll.setFocusable(false);
		        // Created once per inflated header; the position comes from the button's tag,
		        // which every bind rewrites, so recycled headers report their current position.
		        holder.btnPlayAll.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if( mOnButtonClickListener != null )
						{
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}});
		        holder.btnEdit = convertView.findViewById(R.id.btn_edit);
		        holder.btnEdit.setFocusable(false);
		        holder.btnEdit.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if( mOnButtonClickListener != null )
						{
							mOnButtonClickListener.onClickEdit(position);
						}
					}});
		        
			} else if (allSearchRadioListItemInfo.type == ListItemType.INDEX) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
		        holder = new ViewHolder();
		        convertView.setTag(holder);
		        holder.type = allSearchRadioListItemInfo.type;
		        holder.name = (TextView) convertView.findViewById(R.id.text_name);
			} else if (allSearchRadioListItemInfo.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context).inflate(R.layout.allsearch_radiolist_item_view, null);
				holder = new ViewHolder();
		        convertView.setTag(holder);
		        holder.type = allSearchRadioListItemInfo.type;
		        holder.sourceImage = (ImageView) convertView.findViewById(R.id.img_src);
		        holder.name = (TextView) convertView.findViewById(R.id.text_name);
		        holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
				holder.intro = (TextView)convertView.findViewById(R.id.text_intro);
				holder.playCount = (TextView)convertView.findViewById(R.id.text_play_count);
				// CONTENT rows carry their own edit button, whose click reports the row's position
				// through onClickEdit, read from the tag set on each bind.
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setFocusable(false);
		        holder.btnEdit.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if( mOnButtonClickListener != null )
						{
							mOnButtonClickListener.onClickEdit(position);
						}
					}});
				
			} else if (allSearchRadioListItemInfo.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
		        holder = new ViewHolder();
		        convertView.setTag(holder);
		        holder.type = allSearchRadioListItemInfo.type;
		        holder.name = (TextView) convertView.findViewById(R.id.text_name);
			}
			
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (allSearchRadioListItemInfo.type == ListItemType.TOP) {
	        holder.btnPlayAll.setTag(new Integer(position));
	        holder.btnEdit.setTag(new Integer(position));
		} else if (allSearchRadioListItemInfo.type == ListItemType.INDEX) {
		} else if (allSearchRadioListItemInfo.type == ListItemType.CONTENT) {
			// Rewritten on every bind so that a recycled CONTENT row's edit button reports its
			// current position.
			holder.btnEdit.setTag(new Integer(position));
		} else if (allSearchRadioListItemInfo.type == ListItemType.BOTTOM) {
		}
		
		if (allSearchRadioListItemInfo.type != ListItemType.TOP)
		{
			if (allSearchRadioListItemInfo.type == ListItemType.INDEX) {
				holder.name.setText(allSearchRadioListItemInfo.name);
			} else if (allSearchRadioListItemInfo.type == ListItemType.CONTENT) {
				
			    // The source icon is set only for a positive resource id; otherwise the image view
			    // is left as it is.
			    if( allSearchRadioListItemInfo.srcImagId > 0 )
			    {
			        holder.sourceImage.setImageResource(allSearchRadioListItemInfo.srcImagId);
			    }
				
				holder.name.setText(allSearchRadioListItemInfo.name);
				
				
				if( allSearchRadioListItemInfo.getCoverImage() != null )
				{
					holder.coverImage.setImageDrawable(allSearchRadioListItemInfo.getCoverImage());
				}
				else
				{
					holder.coverImage.setImageDrawable(mDrawableCover );
				}
				
				// Reported on each bind while the item has no cover, so the same position can
				// reach the listener many times as the row scrolls.
				if ((allSearchRadioListItemInfo.getCoverImage() == null && mOnButtonClickListener != null)) {
					mOnButtonClickListener.onCoverDrawableNull(position);
				}
				
				holder .intro.setText(context.getResources().getString(R.string.radio_now_playing)+allSearchRadioListItemInfo.intro);
				
				// Counts of 10000 or more use integer division into units of ten thousand, so
				// 25000 shows as 2 followed by the count_unit_10_thousand string. Smaller counts
				// get a trailing space, so 800 becomes "800 ".
				if(allSearchRadioListItemInfo.playCount>=10000)
					holder.playCount.setText(allSearchRadioListItemInfo.playCount/10000+context.getResources().getString(R.string.count_unit_10_thousand));
				else
					holder.playCount.setText(allSearchRadioListItemInfo.playCount+" ");
				
				
		        final View parentView = convertView.findViewById(R.id.album_image_page);
		        // Only a container with no tag yet, which means a freshly inflated row, gets a
		        // layout listener, so a reused row is never given a second one.
		        if (parentView.getTag() == null) {
		        parentView.setTag(holder);
		        parentView.getViewTreeObserver().addOnGlobalLayoutListener(
		        	    new ViewTreeObserver.OnGlobalLayoutListener() {
		        	    	int mOldWidth;
		        	        public void onGlobalLayout() {
		        	        	int width=parentView.getRight() - parentView.getLeft();
		        	        	
		        	        	

		        	        	// Resizes the name only when the width changed, and mOldWidth
		        	        	// starts at 0, so the first nonzero layout always applies. The max
		        	        	// width is the container width minus the icon_xmly drawable's
		        	        	// intrinsic width minus 5; for example, 480 - 32 - 5 = 443.
		        	        	if (mOldWidth != width) {
		        	        		AppLog.d(TAG, "width = " + width );
		        	        		
		        	        		ViewHolder holder = (ViewHolder) parentView.getTag();
		        	        		int icon_width = context.getResources().getDrawable(R.drawable.icon_xmly).getIntrinsicWidth();
		        	        		holder.name.setMaxWidth(width - icon_width -5);
		        	        		mOldWidth = width;
		        	        	}
		        	        }
		        	    });
		        }
					
				
			} else if (allSearchRadioListItemInfo.type == ListItemType.BOTTOM) {
				// The subclass turns the item's total into the summary text.
				String text = getBottomText( allSearchRadioListItemInfo.total );
				holder.name.setText(text);
			}
		}		
		
		// Applied after binding, so it also sets the color on recycled rows. The null checks skip
		// views that the row's layout lacks: TOP rows have none of the three, and INDEX and BOTTOM
		// rows have only name.
		if (textcolorid != 0) {
			ColorStateList color = this.context.getResources().getColorStateList(
					textcolorid);
			if (holder.name != null)
				holder.name.setTextColor(color);
			if (holder.intro != null)
				holder.intro.setTextColor(color);
			if (holder.playCount != null)
				holder.playCount.setTextColor(color);
		}

		
		return convertView;
	}
	
}
