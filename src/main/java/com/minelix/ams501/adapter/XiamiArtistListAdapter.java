/*
 * Binds a list of mixed rows (a top bar with play-all and edit buttons, index headers, artist
 * entries and a bottom summary) to views for an Android list. getView picks a layout by each
 * item's ListItemType, caches its child views in a ViewHolder stored as the view's tag, and reuses
 * a recycled view only when its holder's type matches. Clicks and missing covers are reported
 * through an optional OnButtonClickListener by row position. Subclasses supply the bottom row's
 * text; setters for the default cover and text colour should be called before rows are drawn.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

/**
 * Concrete subclasses only have to implement getBottomText; everything else about row layout and
 * binding is done here.
 */
public abstract class XiamiArtistListAdapter extends ComplexListAdapter {

	private Context context;
	private List<? extends XiamiArtistListItemInfo> list;
	private int selectedid;
	/**
	 * Shown in place of an artist cover when the item has none; it stays null until
	 * setDefaultCoverDrawable is called.
	 */
	private Drawable mDrawableCover;
	/**
	 * A colour state list resource id; 0 means no override, so rows keep the colours from their
	 * layouts.
	 */
	private int textcolorid;
    /**
     * May be null; every call through it is guarded, so events are simply dropped when nothing is
     * registered.
     */
    OnButtonClickListener mOnButtonClickListener;
	
    /**
     * Called for each BOTTOM row with that item's total, and the result becomes the row's only
     * text.
     */
    public abstract String getBottomText(int total);
    
    public XiamiArtistListAdapter(Context context, List<? extends XiamiArtistListItemInfo> list) {
		this.context = context;
		this.list = list;
	}
	
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The id is just the position, so ids do not follow an item when the list is reordered or
	 * replaced.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Keeps the given list itself rather than a copy, so the caller must not change it without
	 * calling refresh or notifying again.
	 */
	public void refresh(List<? extends XiamiArtistListItemInfo> list) {
		this.list = list;
		
		notifyDataSetChanged();
	}
	
    public void setOnButtonClickListener(OnButtonClickListener l) {
        mOnButtonClickListener = l;
    }

	public interface OnButtonClickListener {
		public void onClickPlayAll(int position);
		public void onClickEdit(int position);
		public void onClickAdd(int position);
		/**
		 * Fired from getView every time a CONTENT row is bound while its cover is still null, so
		 * it can repeat for the same position.
		 */
		public void onCoverDrawableNull(int position);
	}
	public void SetSelectedId(int selectedid) {
		this.selectedid = selectedid;
	}
	
	public int GetSelectedId() {
		return this.selectedid;
	}
	public void setDefaultCoverDrawable(Drawable drawable){
	    this.mDrawableCover = drawable;
	}
	public void SetTextColor(int colorid)  {
		this.textcolorid = colorid;
	}
	/**
	 * Holds the child views of one inflated row; which fields are filled depends on type, and the
	 * rest stay null.
	 */
	static class ViewHolder {
	    Button btnPlayAll;
	    Button btnEdit;
	    
	    TextView name;
	    ImageView coverImage;
	    TextView countLikes;
	    ListItemType type;
	}
	/**
	 * Index headers and the bottom summary cannot be clicked or selected; top, content and any
	 * other type can.
	 */
	@Override
	public boolean isEnabled(int position) {
	    XiamiArtistListItemInfo info = list.get(position);

	    if (info.type == ListItemType.TOP) {
	        return true;
	    } else if (info.type == ListItemType.INDEX) {
	        return false;
	    } else if (info.type == ListItemType.CONTENT) {
	        return true;
	    } else if (info.type == ListItemType.BOTTOM) {
	        return false;
	    } else return true;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder = null;
		XiamiArtistListItemInfo info = list.get(position);
		
		// A recycled view built for a different row type has the wrong layout and a holder missing
		// the needed fields, so it is dropped and a new one is inflated.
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

	            holder.btnPlayAll = (Button)convertView.findViewById(R.id.btn_playall);
	            holder.btnPlayAll.setOnClickListener(new Button.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    int position;
	                    // The position comes from the button's tag rather than from the enclosing
	                    // call, because the same button is reused for whichever position the view
	                    // is later bound to.
	                    position = (Integer)v.getTag();
	                    if (mOnButtonClickListener != null) {
	                        mOnButtonClickListener.onClickPlayAll(position);
	                    }
	                }
	            });
	            holder.btnEdit = (Button)convertView.findViewById(R.id.btn_edit);
	            holder.btnEdit.setOnClickListener(new Button.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    int position;
	                    position = (Integer)v.getTag();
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

	            holder.name = (TextView)convertView.findViewById(R.id.text_name);
	        } else if (info.type == ListItemType.CONTENT) {
	            convertView = LayoutInflater.from(context).inflate(R.layout.xiami_artistlist_item_view, null);
	            holder = new ViewHolder();
	            convertView.setTag(holder);
	            holder.type = info.type;

	            holder.name = (TextView)convertView.findViewById(R.id.text_name);
	            holder.coverImage = (ImageView)convertView.findViewById(R.id.img_cover);
	            holder.countLikes = (TextView)convertView.findViewById(R.id.text_count_likes);
	        } else if (info.type == ListItemType.BOTTOM) {
	            convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
	            holder = new ViewHolder();
	            convertView.setTag(holder);
	            holder.type = info.type;

	            holder.name = (TextView)convertView.findViewById(R.id.text_name);
	        }     
		} else {
            holder = (ViewHolder) convertView.getTag();
		}
        if (info.type == ListItemType.TOP) {
            // The tags are set on every bind, not only at inflation, so a recycled top view
            // reports its current position when clicked.
            holder.btnPlayAll.setTag(new Integer(position));
            holder.btnEdit.setTag(new Integer(position));
        } else if (info.type == ListItemType.INDEX) {
           
        } else if (info.type == ListItemType.CONTENT) {
            
        } else if (info.type == ListItemType.BOTTOM) {
            
        }     
		
		if (info.type == ListItemType.TOP) {
		    
		} else if (info.type == ListItemType.INDEX) {
		    holder.name.setText(info.name);
		} else if (info.type == ListItemType.CONTENT) {
		    // Shows the name followed by the English name in parentheses, for example
		    // "Name(English Name)".
		    holder.name.setText(info.name+"("+info.englishName+")");
		    if (info.getCoverImage() != null) {
		        holder.coverImage.setImageDrawable(info.getCoverImage());
		    } else {
		        holder.coverImage.setImageDrawable(mDrawableCover);
		    }
	        // Asks the listener to fetch a cover; meanwhile the default drawable is shown.
	        if ((info.getCoverImage() == null) && (mOnButtonClickListener != null)) {
	            mOnButtonClickListener.onCoverDrawableNull(position);
	        }
	        String countlike;
	        // Counts of 10000 or more are shown in whole units of ten thousand using integer
	        // division, so 25999 likes becomes "2" followed by the unit and fans strings.
	        if (info.countLikes >= 10000) {
	            countlike = info.countLikes/10000+context.getResources().getString(R.string.count_unit_10_thousand)+context.getResources().getString(R.string.fans);
	        } else {
	            countlike = info.countLikes+context.getResources().getString(R.string.fans);
	        }
            // Fans and recommendations share one text view, separated by "--", and the
            // recommendation count is shortened the same way.
            countlike += "--";
	        if (info.recommends >= 10000) {
	            countlike += info.recommends/10000+context.getResources().getString(R.string.count_unit_10_thousand)+"推荐";
	        } else {
	            countlike += info.recommends+"推荐";
	        }
	        holder.countLikes.setText(countlike);
		} else if (info.type == ListItemType.BOTTOM) {

            holder.name.setText(getBottomText(info.total));
		}
		
		// The colour list is loaded from resources on every bind; the null checks are needed
		// because top rows have no name view and only content rows have a count view.
		if(0 != textcolorid) {
			ColorStateList  csl = context.getResources().getColorStateList(textcolorid);
			if (holder.name != null) {
			    holder.name.setTextColor(csl);
			}
			if (holder.countLikes != null) {
			    holder.countLikes.setTextColor(csl);
			}
		}
		return convertView;
	}

}
