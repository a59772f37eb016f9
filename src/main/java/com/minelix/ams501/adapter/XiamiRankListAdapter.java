/*
 * Feeds rank entries to a list view, building one of four row layouts from each item's type. The
 * four rows are a top bar with play-all and edit buttons, an index header, a content row with
 * cover, update date and up to four song lines, and a footer whose text a subclass supplies
 * through getBottomText. getView reuses a recycled row only when its holder records the same item
 * type; otherwise it inflates a fresh layout, and then it binds the item's data. Button clicks and
 * missing covers go to the single OnButtonClickListener, keyed by the row position stored on each
 * button when the row is bound.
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

import java.util.List;

public abstract class XiamiRankListAdapter extends ComplexListAdapter {
	
    /**
     * Caches a row's child views so binding skips repeated findViewById calls. type names the
     * layout the row was inflated from, and fields that layout lacks stay null, which the
     * text-colour step checks for.
     */
    static class ViewHolder {
    	ListItemType  type;
    	Button btnPlayAll;
    	Button btnEdit;
    	TextView name;
        ImageView coverImage;
        
        TextView updateDate;
        TextView songList;
        TextView songList2;
        TextView songList3;
        TextView songList4;
    }
	/**
	 * Callbacks for row events; each one receives the adapter position that the event belongs to.
	 */
	public interface OnButtonClickListener {
		void onClickPlayAll(int position);
		void onClickEdit(int position);
		void onClickAdd(int position);
		void onCoverDrawableNull(int position);
	}
    /**
     * Holds the caller's list by reference. refresh swaps in another list, and every lookup
     * indexes it directly, so positions must be in range of its current size.
     */
    private List<? extends XiamiRankListItemInfo> list;
    private Context context;
	/**
	 * May be null; every call site checks it before calling.
	 */
	OnButtonClickListener mOnButtonClickListener;
	private int selectedid;
	/**
	 * Colour state list resource id; zero means the layout's own text colour is left alone.
	 */
	private int textcolorid;
	/**
	 * Shown in content rows whose item has no cover yet.
	 */
	private Drawable mDrawableCover; 
    public XiamiRankListAdapter(Context context, List<? extends XiamiRankListItemInfo> list) {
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
       // Ids are plain positions, so an item's id changes whenever refresh reorders or resizes the
       // list.
       return position;
   }


   /**
    * Replaces the backing list and asks the list view to rebind its visible rows.
    */
   public void refresh(List<? extends XiamiRankListItemInfo> list) {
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
	   
   public void setDefaultCoverDrawable(Drawable coverDrawable) {
	   mDrawableCover = coverDrawable;
   }
   public void SetTextColor(int id) {
	   this.textcolorid = id;
   }
   /**
    * Index headers and footers cannot be selected; top rows, content rows and any other type can.
    */
   @Override
   public boolean isEnabled(int position) {
       XiamiRankListItemInfo item = list.get(position);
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
   /**
    * Builds the footer text from the bottom item's total value.
    */
   public abstract String getBottomText(int size);
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
       ViewHolder holder = null;
       XiamiRankListItemInfo info = list.get(position);
       // A recycled row is kept only if it was inflated for the same item type, because otherwise
       // its views would not match. A mismatched row is dropped and a new layout is inflated
       // below.
       if (convertView != null) {
           holder = (ViewHolder) convertView.getTag();
           if (info.type != holder.type) {
           	convertView = null;
           }
       }

       if (convertView == null) {
       	if (info.type == ListItemType.TOP) {
           // Inflated with a null parent, so the root layout parameters from the layout file are
           // not resolved against the list.
           convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
           holder = new ViewHolder();
           convertView.setTag(holder);
           holder.type = info.type;
           
           holder.btnPlayAll = (Button) convertView.findViewById(R.id.btn_playall);
           // The listener is attached once per inflated view and reads the position from the
           // button's tag at click time. The same view is rebound to other positions as the list
           // scrolls.
           holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (mOnButtonClickListener != null) {
						mOnButtonClickListener.onClickPlayAll(position);
					}
				}
		   });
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
               convertView = LayoutInflater.from(context).inflate(R.layout.xiami_tracklist_item_index_view, null); 
                holder = new ViewHolder();
               convertView.setTag(holder);
               holder.type = info.type;
               holder.name = (TextView) convertView.findViewById(R.id.text_name);
          } else if (info.type == ListItemType.CONTENT) {
               convertView = LayoutInflater.from(context).inflate(R.layout.xiami_ranklist_item_view, null); 
                holder = new ViewHolder();
               convertView.setTag(holder);
               holder.type = info.type;
               holder.name = (TextView) convertView.findViewById(R.id.text_name);
               holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
               holder.updateDate = (TextView) convertView.findViewById(R.id.text_update_date);
               holder.songList = (TextView) convertView.findViewById(R.id.text_song_list);
               holder.songList2 = (TextView) convertView.findViewById(R.id.text_song_list2);
               holder.songList3 = (TextView) convertView.findViewById(R.id.text_song_list3);
               holder.songList4 = (TextView) convertView.findViewById(R.id.text_song_list4);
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
       // Re-tags the buttons on every bind, for reused and new rows alike, so a click reports the
       // position now shown rather than the one the view was first inflated for.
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
    	   // Falls back to the default cover so a recycled row does not keep the previous item's
    	   // image.
    	   if (info.getCoverImage() != null) {
    		   holder.coverImage.setImageDrawable(info.getCoverImage());
    	   } else {
    		   holder.coverImage.setImageDrawable(mDrawableCover);
    	   }
		   // Fires on every bind while the item has no cover, so the listener can start loading
		   // one. It may receive the same position many times as rows scroll back into view.
		   if (info.getCoverImage() == null) {
			   if (mOnButtonClickListener != null) {
				   mOnButtonClickListener.onCoverDrawableNull(position);
			   }
		   }
    	   holder.updateDate.setText(info.updateDate);
    	   // Fills the four fixed song lines from the first four songs, labelling each with its
    	   // zero-based index. With two songs, the lines read "0.name - artist" and "1.name -
    	   // artist", and lines three and four are cleared.
    	   if (info.songList != null) {
	    	   int i = 0;
	    	   if (info.songList.size() > i) {
		    	   holder.songList.setText((i) + "." + info.songList.get(i).getSongName() + " - " + info.songList.get(i).getArtistName() + "\n");
	    	   } else {
	    		   holder.songList.setText(null);
	    	   }
	    	   i++;
	    	   if (info.songList.size() > i) {
		    	   holder.songList2.setText((i) + "." + info.songList.get(i).getSongName() + " - " + info.songList.get(i).getArtistName() + "\n");
	    	   } else {
	    		   holder.songList2.setText(null);
	    	   }
	    	   i++;
	    	   if (info.songList.size() > i) {
		    	   holder.songList3.setText((i) + "." + info.songList.get(i).getSongName() + " - " + info.songList.get(i).getArtistName() + "\n");
	    	   } else {
	    		   holder.songList3.setText(null);
	    	   }
	    	   i++;
	    	   if (info.songList.size() > i) {
		    	   holder.songList4.setText((i) + "." + info.songList.get(i).getSongName() + " - " + info.songList.get(i).getArtistName() + "\n");
	    	   } else {
	    		   holder.songList4.setText(null);
	    	   }
    	   } else {
    		   // Cleared explicitly so that a recycled row does not show another entry's songs.
    		   holder.songList.setText(null);
    		   holder.songList2.setText(null);
    		   holder.songList3.setText(null);
    		   holder.songList4.setText(null);
    	   }
       }
       else if (info.type == ListItemType.BOTTOM) {
    	   holder.name.setText(getBottomText(info.total));
       }
       // Only the name view gets the colour, and top rows have no name view, so the null check
       // skips them. Once set, the colour stays on the recycled view.
       if (this.textcolorid != 0) {
    	   if (holder.name != null) {
    		   holder.name.setTextColor(this.context.getResources().getColorStateList(this.textcolorid));
    	   }
    	   
       } 
       return convertView;
   }
		

}
