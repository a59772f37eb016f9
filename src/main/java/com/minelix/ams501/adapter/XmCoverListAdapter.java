/*
 * Feeds cover-list items to a list view using four row types: a top bar with play-all and edit
 * buttons, an index header, a content row and a footer. Content rows show cover, name, intro, a
 * play count shortened to units of ten thousand, and a track count followed by a unit string from
 * resources. Each cover ImageView it creates is tracked by a weak reference, so releaseCovers can
 * reset all live ones to the default drawable. Covers missing at bind time go to
 * onCoverDrawableNull, and button clicks go to the same listener with their stored position.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class XmCoverListAdapter extends ComplexListAdapter {
	
    static class ViewHolder {
    	ListItemType  type;
    	Button btnPlayAll;
    	Button btnEdit;
    	TextView name;
        ImageView coverImage;
        TextView intro;
        TextView playCount;
        TextView trackCount;
    }
	public interface OnButtonClickListener {
		void onClickPlayAll(int position);
		void onClickEdit(int position);
		void onClickAdd(int position);
		void onCoverDrawableNull(int position);
	}
	
    /**
     * Holds the caller's list by reference; refresh replaces it and notifies the view.
     */
    private List<? extends XmCoverListItemInfo> list;
    private Context context;
	OnButtonClickListener mOnButtonClickListener;
	private int selectedid;
	private int textcolorid;
	private Drawable mDrawableCover; 
    public XmCoverListAdapter(Context context, List<? extends XmCoverListItemInfo> list) {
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


   public void refresh(List<? extends XmCoverListItemInfo> list) {
	   this.list=list;
	   notifyDataSetChanged();
   }

   public void setOnButtonClickListener(OnButtonClickListener l) {
	   mOnButtonClickListener = l;
   }
   public void SetSelectedId(int id) {
	   this.selectedid = id;
   }
   public int GetSelectedId() {
	   return this.selectedid;
   }
	   
   public void SetTextColor(int id) {
	   this.textcolorid = id;
   }
   
   public void setDefaultCoverDrawable(Drawable coverDrawable) {
	   mDrawableCover = coverDrawable;
   }
   /**
    * Gains one entry per inflated content row. The weak references let the views be collected, and
    * releaseCovers skips any that were.
    */
   private ArrayList<WeakReference<ImageView>> mImageViewRefList = new ArrayList<WeakReference<ImageView>>();
   /**
    * Resets each still-reachable cover view to the default drawable; a row bound afterwards sets
    * its item's own cover again in getView.
    */
   public void releaseCovers() {
	   for (WeakReference<ImageView> ref:mImageViewRefList) {
		   ImageView view = ref.get();
		   if (view != null) {
			   view.setImageDrawable(mDrawableCover);
		   }
	   }
   }
   @Override
   public boolean isEnabled(int position) {
       // Index headers and footers cannot be selected; other types can.
       XmCoverListItemInfo item = list.get(position);
       if (item.type == ListItemType.TOP) {
           return true;
       } else if (item.type == ListItemType.INDEX) {
           return false;
       } else if (item.type == ListItemType.CONTENT) {
           return true; 
       } else if (item.type == ListItemType.BOTTOM) {
           return false;
       }
       return true;
   }
   public abstract String getBottomText(int size);
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
       ViewHolder holder = null;
       XmCoverListItemInfo info = list.get(position);
       // A recycled row is dropped when its holder type differs from this item's type, so each
       // layout only ever binds its own kind of item.
       if (convertView != null) {
           holder = (ViewHolder) convertView.getTag();
           if (info.type != holder.type) {
           	convertView = null;
           }
       }

       if (convertView == null) {
       	if (info.type == ListItemType.TOP) {
           convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
           holder = new ViewHolder();
           convertView.setTag(holder);
           holder.type = info.type;
           
           holder.btnPlayAll = (Button) convertView.findViewById(R.id.btn_playall);
           holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (mOnButtonClickListener != null) {
						mOnButtonClickListener.onClickPlayAll(position);
					}
				}
		   });
           // Like play-all, this reads its position from the tag set during each bind.
           holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
           holder.btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (mOnButtonClickListener != null) {
						mOnButtonClickListener.onClickEdit(position);
					}
				}
		   });
    		} else if (info.type == ListItemType.INDEX) {
               convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null); 
                holder = new ViewHolder();
               convertView.setTag(holder);
               holder.type = info.type;
               holder.name = (TextView) convertView.findViewById(R.id.text_name);
          } else if (info.type == ListItemType.CONTENT) {
               convertView = LayoutInflater.from(context).inflate(R.layout.xm_coverlist_item_view, null); 
                holder = new ViewHolder();
               convertView.setTag(holder);
               holder.type = info.type;
               holder.name = (TextView) convertView.findViewById(R.id.text_name);
               holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
               // Recorded for releaseCovers; only content rows have a cover view to track.
               mImageViewRefList.add(new WeakReference<ImageView>(holder.coverImage));
               holder.intro = (TextView) convertView.findViewById(R.id.text_intro);
               holder.playCount = (TextView) convertView.findViewById(R.id.text_play_count);
               holder.trackCount = (TextView) convertView.findViewById(R.id.text_track_count);
          } else if (info.type == ListItemType.BOTTOM) {
               convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null); 
                holder = new ViewHolder();
               convertView.setTag(holder);
               holder.type = info.type;
               holder.name = (TextView) convertView.findViewById(R.id.text_name);
          } 
           
       }
       else {
       	holder = (ViewHolder) convertView.getTag();
       }
       // Re-tags both top buttons on each bind so their clicks report the current position.
       if (info.type == ListItemType.TOP) {
           holder.btnPlayAll.setTag(new Integer(position));
           holder.btnEdit.setTag(new Integer(position));
       } else if (info.type == ListItemType.INDEX) {
       } else if (info.type == ListItemType.CONTENT) {
       } else if (info.type == ListItemType.BOTTOM) {
       }
       if (info.type == ListItemType.TOP) {
       } else if (info.type == ListItemType.INDEX) {
    	   holder.name.setText(info.name);
       } 
       else if (info.type == ListItemType.CONTENT) {
    	   holder.name.setText(info.name);
    	   if (info.getCoverImage() != null) {
    		   holder.coverImage.setImageDrawable(info.getCoverImage());
    	   } else {
    		   // Falls back to the default drawable so a reused row does not keep an old cover.
    		   holder.coverImage.setImageDrawable(mDrawableCover);
    	   }
		   // Fires on every bind while no cover is set, so the listener can load one; repeated
		   // scrolling may report the same position again.
		   if (info.getCoverImage() == null) {
			   if (mOnButtonClickListener != null) {
				   mOnButtonClickListener.onCoverDrawableNull(position);
			   }
		   }
    	   holder.intro.setText(info.intro);
    	   // Counts of 10000 or more are shown in ten-thousands using integer division, so 25300
    	   // becomes "2" followed by the unit string; smaller counts such as 950 show as "950 ".
    	   if (info.playCount >= 10000) {
    		holder.playCount.setText((info.playCount/10000)+context.getResources().getString(R.string.count_unit_10_thousand));	   
    	   } else {
    		holder.playCount.setText((info.playCount+" ")); 
    	   }
    	   // Shows the item's track count followed by the unit text from resources.
    	   holder.trackCount.setText(info.includeTrackCount+context.getResources().getString(R.string.xm_track_unit));
       }
       else if (info.type == ListItemType.BOTTOM) {
    	   holder.name.setText(getBottomText(info.total));
       }
       // Only the name view is recoloured, and top rows have none, hence the null check.
       if (this.textcolorid != 0) {
    	   if (holder.name != null) {
    		   holder.name.setTextColor(this.context.getResources().getColorStateList(this.textcolorid));
    	   }
    	   
       } 
       return convertView;
   }
		

}
