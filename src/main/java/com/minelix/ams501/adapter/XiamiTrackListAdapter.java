/*
 * Feeds track items to a list view with four row types: a top bar, an index header, a content row
 * and a footer. Recycled rows are reused only when their holder records the same type. Content
 * rows show cover, name, artist and formatted duration, and each has its own edit button. Clicks
 * on play-all and on both kinds of edit button go to the single OnButtonClickListener with the
 * position stored on the button during binding, and missing covers are reported there too. The
 * footer text comes from the subclass's getBottomText, given the item's total.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.Time;

import java.util.List;

public abstract class XiamiTrackListAdapter extends ComplexListAdapter {
	private String TAG = "XiamiTrackListAdapter";
    /**
     * Buttons are held as plain View, so the layouts may use any clickable view for them.
     * album_image_page is looked up only for content rows.
     */
    static class ViewHolder {
    	ListItemType  type;
    	View btnPlayAll;
    	View btnEdit;
    	TextView name;
        ImageView coverImage;
        TextView artistName;
        TextView duration;
        
        
        View album_image_page;
    }
	public interface OnButtonClickListener {
		void onClickPlayAll(int position);
		void onClickEdit(int position);
		void onClickAdd(int position);
		void onCoverDrawableNull(int position);
	}
    /**
     * Holds the caller's list by reference, and each lookup indexes it directly.
     */
    private List<? extends XiamiTrackListItemInfo> list;
    private Context context;
	OnButtonClickListener mOnButtonClickListener;
	private int selectedid;
	private int textcolorid;
	private Drawable mDrawableCover; 
    public XiamiTrackListAdapter(Context context, List<? extends XiamiTrackListItemInfo> list) {
       this.context = context;
       this.list = list;
   }
	public void setDefaultCoverDrawable(Drawable coverDrawable) {
		   mDrawableCover = coverDrawable;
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

   public void refresh(List<? extends XiamiTrackListItemInfo> list) {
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
   @Override
   public boolean isEnabled(int position) {
       // Index headers and footers are not selectable; top rows, content rows and any other type
       // are.
       XiamiTrackListItemInfo item = list.get(position);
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
      XiamiTrackListItemInfo info = list.get(position);
      // A recycled row is reused only when its holder type matches this item; a row of another
      // type is discarded and re-inflated, since its child views differ.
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
          
          holder.btnPlayAll = convertView.findViewById(R.id.btn_playall);
          // Keeps the row itself clickable, because a focusable button inside a list row would
          // otherwise take the item click.
          holder.btnPlayAll.setFocusable(false);
          holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (mOnButtonClickListener != null) {
						mOnButtonClickListener.onClickPlayAll(position);
					}
				}
		   });
          
          // Checked only when a top row is inflated. A reused top view keeps whatever visibility
          // it already has, so a later change of this flag shows no effect until a new top row is
          // inflated.
          if (AppContext.getInstance().mInOffCarMode) {
        	  holder.btnPlayAll.setVisibility(View.INVISIBLE);
          }
          
          holder.btnEdit = convertView.findViewById(R.id.btn_edit);
          holder.btnEdit.setFocusable(false);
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
              convertView = LayoutInflater.from(context).inflate(R.layout.xiami_tracklist_item_view, null); 
               holder = new ViewHolder();
              convertView.setTag(holder);
              holder.type = info.type;
              holder.album_image_page = convertView.findViewById(R.id.album_image_page);
              holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
              holder.name = (TextView) convertView.findViewById(R.id.text_name);
              holder.artistName = (TextView) convertView.findViewById(R.id.text_artist_name);
              holder.duration = (TextView) convertView.findViewById(R.id.text_duration);
              // Content rows have their own edit button, which reports through the same
              // onClickEdit callback as the top bar but with the content row's position.
              holder.btnEdit = convertView.findViewById(R.id.btn_edit);
              holder.btnEdit.setFocusable(false);
              holder.btnEdit.setOnClickListener(new View.OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					int position = (Integer) v.getTag();
  					if (mOnButtonClickListener != null) {
  						mOnButtonClickListener.onClickEdit(position);
  					}
  				}
  		   });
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
      // The top buttons and the content row's edit button are re-tagged on every bind, so clicks
      // always carry the position currently shown.
      if (info.type == ListItemType.TOP) {
          holder.btnPlayAll.setTag(new Integer(position));
          holder.btnEdit.setTag(new Integer(position));
      } else if (info.type == ListItemType.INDEX) {
      } else if (info.type == ListItemType.CONTENT) {
    	  
          holder.btnEdit.setTag(new Integer(position));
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
   		   // Without this fallback, a recycled row would keep the cover of whatever item it showed
   		   // before.
   		   holder.coverImage.setImageDrawable(mDrawableCover);
   	   }
	   // Called on each bind while the cover is missing, so the same position can be reported
	   // repeatedly.
	   if (info.getCoverImage() == null) {
		   if (mOnButtonClickListener != null) {
			   mOnButtonClickListener.onCoverDrawableNull(position);
		   }
	   }
   	   holder.artistName.setText(info.artistName);
   	   // Time.durationToString turns the item's integer duration into display text.
   	   holder.duration.setText(Time.durationToString(info.duration));
      }
      else if (info.type == ListItemType.BOTTOM) {
    	  AppLog.d(TAG, "info.total = "+info.total);
   	   holder.name.setText(getBottomText(info.total));
      }
      // Loads the colour list once per bind and applies it to whichever of name, artist and
      // duration the row has. Top rows have none of these, and index and footer rows have only the
      // name.
      if (this.textcolorid != 0) {
    	   ColorStateList colors = this.context.getResources().getColorStateList(this.textcolorid);
    	   if (holder.name != null) {
    		   holder.name.setTextColor(colors);
    	   }
    	   if (holder.artistName != null) {
    		   holder.artistName.setTextColor(colors);
    	   }
    	   if (holder.duration != null) {
    		   holder.duration.setTextColor(colors);
    	   }
    	   
      } 
      return convertView;
  }
		

}
