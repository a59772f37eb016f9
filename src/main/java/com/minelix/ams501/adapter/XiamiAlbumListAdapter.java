/*
 * Adapts album items into a four-kind list: a TOP row with play-all and edit buttons, INDEX
 * headers, CONTENT rows showing cover, title, artist, grade, category and publish date, and a
 * BOTTOM row whose text subclasses supply through getBottomText. getView reuses a recycled view
 * only when its ViewHolder type matches, then fills it for the current position. When an album has
 * no cover, the row shows the drawable from setDefaultCoverDrawable and the listener gets
 * onCoverDrawableNull for that position; this repeats on every bind until the item holds a cover.
 * Click handlers read the listener at click time, so it may be set after rows exist.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.Date;
import java.util.List;

public abstract class XiamiAlbumListAdapter extends ComplexListAdapter {
	private List<? extends XiamiAlbumListItemInfo> list;
	private Context context;
	/**
	 * One row's child views; type lets getView reject recycled views of another row kind, and
	 * fields the row's layout lacks stay null.
	 */
	static class ViewHolder {
		ListItemType type;
		ImageView coverImage;
		TextView name;
		Button btnEdit;
		Button btnPlayAll;	
		TextView artistName;
		TextView grade;
		TextView category;
		TextView gmtPublish;
	}
	
	public void refresh(List<? extends XiamiAlbumListItemInfo> l) {
		list = l;
		notifyDataSetChanged();
	}
	
	public XiamiAlbumListAdapter(Context c, List<? extends XiamiAlbumListItemInfo> l) {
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
	 * Color resource id applied to CONTENT titles only; 0 keeps the layout's color.
	 */
	private int textcolorid;
	public void SetTextColor(int colorid)
	{
		textcolorid = colorid;
	}
	
	/**
	 * Placeholder shown in CONTENT rows whose item has no cover; if it is never set, such rows get
	 * a null drawable.
	 */
	public void setDefaultCoverDrawable(Drawable drawable)
	{
		mDrawableCover = drawable;
	}
	@Override  
    public boolean isEnabled(int position) {  
        // index and bottom rows are not clickable
		XiamiAlbumListItemInfo item = (XiamiAlbumListItemInfo)list.get(position);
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
	
	private Drawable mDrawableCover;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		XiamiAlbumListItemInfo listItemInfo = list.get(position);
		ViewHolder holder = null;
		if(convertView != null) {
			holder = (ViewHolder)convertView.getTag();
			// For example, an INDEX view recycled for a CONTENT position fails this check, so the
			// album layout is inflated fresh.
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
		        holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if(mOnButtonClickListener != null)
							mOnButtonClickListener.onClickPlayAll(position);
					}
				});
		        
		        holder.btnEdit = (Button)convertView.findViewById(R.id.btn_edit);
		        // Non-focusable so the button does not stop the row itself from receiving list
		        // item clicks.
		        holder.btnEdit.setFocusable(false);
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
	                    .inflate(R.layout.xiami_albumlist_item_view, null);  
				holder = new ViewHolder();
				convertView.setTag(holder);  //绑定ViewHolder对象  
				holder.type = listItemInfo.type;
	            holder.name = (TextView) convertView  
	                    .findViewById(R.id.text_name); 
	            holder.coverImage = (ImageView)convertView.findViewById(R.id.img_cover);
	            holder.artistName = (TextView) convertView  
	                    .findViewById(R.id.text_artist); 
	            holder.grade = (TextView) convertView  
	                    .findViewById(R.id.text_grade);
	            holder.category = (TextView) convertView  
	                    .findViewById(R.id.text_category);
	            holder.gmtPublish = (TextView) convertView  
	                    .findViewById(R.id.text_gmt_publish);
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
			// Positions are retagged on every bind because recycled TOP views may move; the click
			// handlers unbox these tags.
			holder.btnPlayAll.setTag(new Integer(position));
			holder.btnEdit.setTag(new Integer(position));
		}
		else if(listItemInfo.type == ListItemType.INDEX)
		{
			
		}
		else if(listItemInfo.type == ListItemType.CONTENT)
		{
		}
		else if(listItemInfo.type == ListItemType.BOTTOM)
		{
		}
		
		if(listItemInfo.type == ListItemType.TOP) {
			
		} else if(listItemInfo.type == ListItemType.INDEX) {
			holder.name.setText(listItemInfo.name);
		} else if(listItemInfo.type == ListItemType.CONTENT) {
			holder.name.setText(listItemInfo.name);
			// An image is always set, placeholder included, which replaces the previous album's
			// cover left on a recycled view.
			if(listItemInfo.getCoverImage() != null){
		        holder.coverImage.setImageDrawable(listItemInfo.getCoverImage());
			}else{
		        holder.coverImage.setImageDrawable(mDrawableCover);
			}
			// Called on each bind while the cover is missing, so the listener may get repeated
			// calls for one position as the row scrolls back into view.
			if(listItemInfo.getCoverImage() == null && this.mOnButtonClickListener != null){
				mOnButtonClickListener.onCoverDrawableNull(position);
			}
	        holder.artistName.setText(listItemInfo.artistName);
	        // Concatenation turns the Number into text, so a null grade shows "null".
	        holder.grade.setText("" + listItemInfo.grade);
	        holder.category.setText(listItemInfo.category);
	        // The cast to long comes before the multiply, so seconds convert to milliseconds
	        // without int overflow; for example, 1,500,000,000 s × 1000 exceeds the int range.
	        Date date = new Date((long)listItemInfo.gmtPublish*1000);
	        // getYear counts from 1900 and getMonth from 0, both in the default time zone; for
	        // example, 86400 s reads as 1970-01-02 when that zone is UTC.
	        holder.gmtPublish.setText(String.format("%d-%02d-%02d", date.getYear()+1900, date.getMonth()+1, date.getDate()));
		} else if(listItemInfo.type == ListItemType.BOTTOM) {
			holder.name.setText(getBottomText(listItemInfo.total));
		} else {
			// do nothing
		}
		// Unlike the title, headers and bottom rows keep their layout color.
		if(textcolorid != 0 && listItemInfo.type == ListItemType.CONTENT){
			holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		}
		return convertView;
	}
	
	/**
	 * Text for the BOTTOM row, given the count from its item; subclasses must supply it, which is
	 * why this adapter is abstract.
	 */
	public abstract String getBottomText(int total);

	/**
	 * Receives row events by position; onCoverDrawableNull signals a CONTENT row drawn without its
	 * own cover.
	 */
	public interface OnButtonClickListener {
		void onClickAdd(int position);
		void onClickPlayAll(int position);
		void onClickEdit(int position);
		void onCoverDrawableNull(int position);
	}

}
