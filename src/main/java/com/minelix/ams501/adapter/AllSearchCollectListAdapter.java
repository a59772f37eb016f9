/*
 * Binds a mixed list of collection search results to ListView rows, choosing one of four layouts
 * from each item's type: a TOP header with play-all and edit buttons, an INDEX title, a CONTENT
 * card and a BOTTOM summary line. Callers hand over the list through the constructor or refresh,
 * and may set a default cover drawable and an OnButtonClickListener. The list view then pulls rows
 * through getView. getView reuses a recycled row only when its ViewHolder has the same type, binds
 * the item's fields, and reports rows whose cover or avatar is missing back through the listener.
 * Subclasses supply only the bottom-row text.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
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

public abstract class  AllSearchCollectListAdapter extends ComplexListAdapter {

	/**
	 * Builds the BOTTOM row's text from that item's total; getView calls it on every bind of a
	 * BOTTOM row.
	 */
	public abstract String getBottomText( int count );
	private String TAG = "AllSearchCollectListAdapter";
	private Context context;
	/**
	 * Kept by reference, not copied, so getCount and getView always read the caller's current
	 * list; it must be non-null once the list view asks for rows.
	 */
	private List<? extends AllSearchCollectListItemInfo> list;
	/**
	 * May stay null; every call site in getView checks it before calling.
	 */
	OnButtonClickListener mOnButtonClickListener;
	
    private int selectedid;
    private int textcolorid;
    /**
     * Shown in place of a missing cover or avatar; if never set, those image views are cleared to
     * no drawable.
     */
    private Drawable mDrawableCover;
	
    /**
     * Caches the child views of one inflated row, stored as that row's tag. type records which
     * layout was inflated, so only the fields that layout has are filled and the rest stay null.
     */
    static class ViewHolder {
		TextView name ;
		ImageView coverImage ;
		ImageView sourceImage;
		TextView playCount;
		TextView description;
		TextView tagArray;
		TextView userName;
		ImageView author_avatar;
		Button btnPlayAll ;
		Button btnEdit ;
		ListItemType type ;
	}

	 /**
	  * Every position passed to these callbacks is the adapter position of the row at its latest
	  * bind.
	  */
	 public interface OnButtonClickListener {
	        public void onClickPlayAll(int position);
	        public void onClickEdit( int position  );
	        public void onClickAdd( int position  );
	        public void onCoverDrawableNull( int position  );
	 }
	 
	public AllSearchCollectListAdapter(Context context,
			List<? extends AllSearchCollectListItemInfo> radioList) {
		this.context = context;
		this.list = radioList;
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
	 * Swaps in the new list by reference and notifies observers, so the list view calls getCount
	 * and getView again.
	 */
	public void refresh(List<? extends AllSearchCollectListItemInfo> list)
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
	   
	   public void setDefaultCoverDrawable( Drawable drawable )
	   {
		   mDrawableCover = drawable;
	   }
	   
	   public void SetTextColor(int colorid)
	    {
	    	textcolorid = colorid;
	    }
	   
	/**
	 * INDEX and BOTTOM rows are not clickable as items; TOP, CONTENT and any item whose type
	 * matches none of the four stay enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		AllSearchCollectListItemInfo allSearchItemInfo = list.get(position);
		if( allSearchItemInfo.type == ListItemType.TOP )
		{
			return true;
		}
		else if( allSearchItemInfo.type == ListItemType.INDEX )
		{
			return false;
		}
		else if( allSearchItemInfo.type == ListItemType.CONTENT)
		{
			return true;
		}
		else if( allSearchItemInfo.type == ListItemType.BOTTOM )
		{
			return false;
		}
			
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		AllSearchCollectListItemInfo allSearchItemInfo = list.get(position);
		
		// A recycled row is usable only if it was inflated for the same type, because each layout
		// has different children. Otherwise it is dropped and a new one is inflated below; for
		// example, a recycled INDEX row offered for a CONTENT item is discarded.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (allSearchItemInfo.type != holder.type)
				convertView = null;
		}

		if (convertView == null) {
			if (allSearchItemInfo.type == ListItemType.TOP) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
		        holder = new ViewHolder();
		        convertView.setTag(holder);
		        holder.type = allSearchItemInfo.type;
		        holder.btnPlayAll = (Button) convertView.findViewById(R.id.btn_playall);
		        // The listener is created once per inflated header and reads the position from the
		        // button's tag. That tag is rewritten on every bind below, so a recycled header
		        // reports its current position.
		        holder.btnPlayAll.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if( mOnButtonClickListener != null )
						{
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}});
		        holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
		        holder.btnEdit.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if( mOnButtonClickListener != null )
						{
							mOnButtonClickListener.onClickEdit(position);
						}
					}});
		        
			} else if (allSearchItemInfo.type == ListItemType.INDEX) {
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.tracklist_item_index_view, null);
		        holder = new ViewHolder();
		        convertView.setTag(holder);
		        holder.type = allSearchItemInfo.type;
		        holder.name = (TextView) convertView.findViewById(R.id.text_name);
			} else if (allSearchItemInfo.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.allsearch_collectlist_item_view, null);
		        holder = new ViewHolder();
		        convertView.setTag(holder);
		        holder.type = allSearchItemInfo.type;
		        holder.name = (TextView) convertView.findViewById(R.id.text_name);
		        holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
		        holder.sourceImage = (ImageView) convertView.findViewById(R.id.img_src);
				holder.playCount = (TextView)convertView.findViewById(R.id.text_play_count);
				holder.description = (TextView)convertView.findViewById(R.id.text_description);
				holder.tagArray = (TextView)convertView.findViewById(R.id.text_tag_array);
				holder.userName = (TextView)convertView.findViewById(R.id.text_user_name);
				holder.author_avatar = (ImageView)convertView.findViewById(R.id.img_author_avatar);
			} else if (allSearchItemInfo.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.tracklist_item_bottom_view, null);
		        holder = new ViewHolder();
		        convertView.setTag(holder);
		        holder.type = allSearchItemInfo.type;
		        holder.name = (TextView) convertView.findViewById(R.id.text_name);
			}
			
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (allSearchItemInfo.type == ListItemType.TOP) {
	        // Refreshes the positions that the header's button listeners read; without it a reused
	        // header would report the position it was first bound at.
	        holder.btnPlayAll.setTag(new Integer(position));
	        holder.btnEdit.setTag(new Integer(position));
		} else if (allSearchItemInfo.type == ListItemType.INDEX) {
		} else if (allSearchItemInfo.type == ListItemType.CONTENT) {
		} else if (allSearchItemInfo.type == ListItemType.BOTTOM) {
		}
		
		if (allSearchItemInfo.type != ListItemType.TOP)
		{
			if (allSearchItemInfo.type == ListItemType.INDEX) {
				holder.name.setText(allSearchItemInfo.name);
			} else if (allSearchItemInfo.type == ListItemType.CONTENT) {
				
			    // A source icon is set only for a positive resource id; otherwise the image view
			    // keeps what it already shows.
			    if( allSearchItemInfo.srcImagId > 0 )
			    {
			        holder.sourceImage.setImageResource(allSearchItemInfo.srcImagId);
			    }
			    
				holder.name.setText(allSearchItemInfo.name);
				
				
				if( allSearchItemInfo.getCoverImage() != null )
				{
					holder.coverImage.setImageDrawable(allSearchItemInfo.getCoverImage());
				}
				else
				{
					holder.coverImage.setImageDrawable(mDrawableCover );
				}
				
				// Reported on every bind while the item has no cover, so the listener can receive
				// the same position again each time the row scrolls back into view.
				if ((allSearchItemInfo.getCoverImage() == null && mOnButtonClickListener != null)) {
					mOnButtonClickListener.onCoverDrawableNull(position);
				}
				
				// Counts of 10000 or more are shown in units of ten thousand using integer
				// division: 123456 becomes 12 followed by the count_unit_10_thousand string, while
				// 9999 is shown as 9999.
				if(allSearchItemInfo.playCount>=10000)
					holder.playCount.setText(allSearchItemInfo.playCount/10000+this.context.getResources().getString(R.string.count_unit_10_thousand));
				else
					holder.playCount.setText(allSearchItemInfo.playCount+"");
				
				
				holder.description.setText(allSearchItemInfo.description);
				
				//增加tag
				if(allSearchItemInfo.tagArray!=null)
				{
					String tags = "";
					// Each tag is followed by a space, so [pop, rock] becomes "pop rock " and an
					// empty list gives an empty string. A null list clears the text so a recycled
					// row shows no old tags.
					for(int count=0;count<allSearchItemInfo.tagArray.size();count++){
						tags=tags+allSearchItemInfo.tagArray.get(count)+" ";
					}
					
					holder.tagArray.setText(tags);
					
				}
				else
				{
					holder.tagArray.setText(null);
				}
				holder.userName.setText(allSearchItemInfo.userName);
				
				
				if( allSearchItemInfo.getCoverAvatarImage() != null )
				{
					holder.author_avatar.setImageDrawable(allSearchItemInfo.getCoverAvatarImage());
				}
				else
				{
					holder.author_avatar.setImageDrawable(mDrawableCover );
				}
				
				// The avatar falls back to the same default drawable as the cover and triggers the
				// same callback, so one CONTENT bind can report its position twice.
				if ((allSearchItemInfo.getCoverAvatarImage() == null && mOnButtonClickListener != null)) {
					mOnButtonClickListener.onCoverDrawableNull(position);
				}
				
				
		        final View parentView = convertView.findViewById(R.id.album_image_page);
		        // Attaches the layout listener once per inflated row. A new row's container has no
		        // tag yet, while a reused row's container already holds this same holder.
		        if (parentView.getTag() != holder) {
		        parentView.setTag(holder);
		        parentView.getViewTreeObserver().addOnGlobalLayoutListener(
		        	    new ViewTreeObserver.OnGlobalLayoutListener() {
		        	    	int mOldWidth;
		        	        public void onGlobalLayout() {
		        	        	int width=parentView.getRight() - parentView.getLeft();
		        	        	
		        	        	// mOldWidth starts at 0, so the first layout with a nonzero width
		        	        	// sizes the name. The name's maximum width is the container width
		        	        	// minus the intrinsic width of the icon_xmly drawable minus 5
		        	        	// pixels; for example, 600 - 40 - 5 = 555.
		        	        	if (mOldWidth != width) {
		        	        		// The holder is read back from the container's tag, which is
		        	        		// the holder stored when this listener was attached.
		        	        		ViewHolder holder = (ViewHolder) parentView.getTag();
		        	        		int icon_width = context.getResources().getDrawable(R.drawable.icon_xmly).getIntrinsicWidth();
		        	        		holder.name.setMaxWidth(width - icon_width - 5);
		        	        		mOldWidth = width;
		        	        	}
		        	        }
		        	    });
		        }
				
			} else if (allSearchItemInfo.type == ListItemType.BOTTOM) {
				// The subclass turns the item's total into the summary text.
				String text = getBottomText(allSearchItemInfo.total);
				holder.name.setText(text);
			}
		}		
		
		if (textcolorid != 0) {
			@SuppressWarnings("unused")
			ColorStateList color = this.context.getResources().getColorStateList(
					textcolorid);
		}

		
		return convertView;
	}

    
}
