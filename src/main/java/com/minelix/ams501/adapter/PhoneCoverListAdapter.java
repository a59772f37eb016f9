/*
 * Abstract base for lists whose content rows show a cover image, a name and a song count,
 * alongside header, index and footer rows; a subclass supplies only the footer text through
 * getBottomText. getView reuses a recycled view only when its holder matches the row type. It tags
 * the buttons with the current position for the shared click listeners, and fills each content row
 * with its own cover or, failing that, the default drawable. A row without a cover also triggers
 * onCoverDrawableNull, so the caller can react.
 */
package com.minelix.ams501.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

@SuppressLint("InflateParams")
public abstract class PhoneCoverListAdapter extends ComplexListAdapter {

    private Context context;
    private List<? extends PhoneCoverListItemInfo> list;
    OnButtonClickListener mOnButtonClickListener;
        private int selectedid;    
        /**
         * Colour-state-list resource id for the name and count text; zero keeps the layout
         * colours.
         */
        private int textcolorid;    
        /**
         * Fallback cover for content rows whose item has no image; until setDefaultCoverDrawable
         * is called it is null, and such rows show no image.
         */
        private Drawable mDrawableCover;

	public interface OnButtonClickListener {
		void onClickEdit(int position);
		void onClickAdd(int position);
		void onClickPlayAll(int position);
		/**
		 * Called from getView while a row with no cover is bound, not on a click, so it can fire
		 * again on every redraw of that row while the item still lacks a cover.
		 */
		void onCoverDrawableNull(int position);
	}

	public PhoneCoverListAdapter(Context context, List<? extends PhoneCoverListItemInfo> list) {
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

	public void refresh(List<? extends PhoneCoverListItemInfo> list){
		this.list  = list;
		notifyDataSetChanged();
	}
	
	public void setOnButtonClickListener(OnButtonClickListener listener){
		mOnButtonClickListener = listener;
	}
    
   public void SetSelectedId(int id) {    
       this.selectedid = id;  
           
    }  
          
    public int GetSelectedId() {    
        return selectedid;  
    }   
        
    public void SetTextColor(int colorid) {    
        this.textcolorid = colorid;  
    }  
    
    public void setDefaultCoverDrawable(Drawable drawable) {
    	this.mDrawableCover = drawable;
    }
    
    /**
     * Text for the footer row, given the item's total.
     */
    public abstract String getBottomText(int total);
    
	/**
	 * Header and content rows accept clicks, while index and footer rows are disabled; any other
	 * type falls through to enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
        PhoneCoverListItemInfo info = list.get(position);
        if (info.type == ListItemType.TOP){
        	return true;
        } else if (info.type == ListItemType.INDEX){
        	return false;
        } else if (info.type == ListItemType.CONTENT){
        	return true;
        } else if (info.type == ListItemType.BOTTOM){
        	return false;
        }
		return true;

	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        PhoneCoverListItemInfo info = list.get(position);

        // A recycled view is kept only when its holder was built for this row type; otherwise the
        // matching layout is inflated, since holders of other types lack this row's views.
        if (convertView != null)
        {
            holder = (ViewHolder) convertView.getTag();
            if (info.type != holder.type)
            {
                convertView = null;
            }
        }


		if (convertView == null) {
			
            if (info.type == ListItemType.TOP){
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.tracklist_item_top_view, null);
                holder = new ViewHolder();

                convertView.setTag(holder);  
                
                holder.type = info.type;
                

                holder.btnPlayAll = (Button) convertView
                        .findViewById(R.id.btn_playall);

                // Bound once per inflated view, so the position comes from the tag at click time
                // rather than from the position that was current when the view was created.
                holder.btnPlayAll.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        
                        if (mOnButtonClickListener != null) {
                        	mOnButtonClickListener.onClickPlayAll(position);
                    		
                    	}
                    }
                });

                holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
                holder.btnEdit.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        
                    	if (mOnButtonClickListener != null) {
                    		mOnButtonClickListener.onClickEdit(position);
                    		
                    	}
                    }
                });

            } else if (info.type == ListItemType.INDEX){
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.tracklist_item_index_view, null);
                holder = new ViewHolder();

                convertView.setTag(holder);  
                
                holder.type = info.type;
                
                holder.name =  (TextView) convertView.findViewById(R.id.text_name);
            } else if (info.type == ListItemType.CONTENT){
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.phone_coverlist_item_view, null);
                holder = new ViewHolder();

                convertView.setTag(holder);  
                
                holder.type = info.type;
                
                holder.name =  (TextView) convertView.findViewById(R.id.text_name);
                holder.coverImage = (ImageView)convertView.findViewById(R.id.img_cover);
                holder.subCounts =  (TextView) convertView.findViewById(R.id.text_sub_counts);
                
                holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
                holder.btnEdit.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                    	if (mOnButtonClickListener != null) {
                    		mOnButtonClickListener.onClickEdit(position);
                    		
                    	}
                    }
                });
            } else if (info.type == ListItemType.BOTTOM){
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.tracklist_item_bottom_view, null);
                holder = new ViewHolder();

                convertView.setTag(holder);  
                
                holder.type = info.type;
                
                holder.name =  (TextView) convertView.findViewById(R.id.text_name);
            }
		} else {
			holder = (ViewHolder) convertView.getTag();  
		}

        // Tags are rewritten on each bind because a recycled view may now show a different
        // position.
        if (info.type == ListItemType.TOP){
            holder.btnPlayAll.setTag(new Integer(position));
            holder.btnEdit.setTag(new Integer(position));
        } else if (info.type == ListItemType.INDEX){
        } else if (info.type == ListItemType.CONTENT){
            holder.btnEdit.setTag(new Integer(position));
        } else if (info.type == ListItemType.BOTTOM){
        }
        
        if (info.type == ListItemType.TOP){
        } else if (info.type == ListItemType.INDEX){
        	holder.name.setText(info.name);
        } else if (info.type == ListItemType.CONTENT){
        	holder.name.setText(info.name);
        	// The else branch matters for recycled views: without it, a view reused for a
        	// coverless row would keep the previous row's cover.
        	if (info.getCoverImage() != null) {
        		holder.coverImage.setImageDrawable(info.getCoverImage());
        	} else {
        		holder.coverImage.setImageDrawable(mDrawableCover);
        	}
        	// Runs inside getView, so whatever the callback does happens while the list is being
        	// laid out.
        	if (info.getCoverImage() == null) {
        		if (mOnButtonClickListener != null) {
        			mOnButtonClickListener.onCoverDrawableNull(position);
        		}
        	}
        	// E.g. subCounts 3 shows 3 followed by the songs_unit string.
        	holder.subCounts.setText("" + info.subCounts + context.getResources().getString(R.string.songs_unit));
        } else if (info.type == ListItemType.BOTTOM){
        	holder.name.setText(getBottomText(info.total));
        }

        // Header rows have no name view and only content rows have subCounts, hence the null
        // checks before tinting.
        if (textcolorid != 0){
            ColorStateList colors = context.getResources().getColorStateList(textcolorid);
            if (holder.name != null) {
                holder.name.setTextColor(colors);
            }
            if (holder.subCounts != null) {
                holder.subCounts.setTextColor(colors);
            }
        }

        return convertView;
	}
	static class ViewHolder {
		ListItemType type;
		ImageView coverImage;
		TextView name;
		TextView subCounts;
        Button btnAdd;
        Button btnEdit;
        Button btnPlayAll;
	}


}
