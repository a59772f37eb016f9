/*
 * Binds a list of mixed rows (a top bar with play-all and edit buttons, index headers, radio
 * entries and a bottom summary) to views for an Android list. getView selects a layout per
 * ListItemType, caches child views in a ViewHolder stored as the row's tag, and reuses a recycled
 * row only when its holder's type matches. A radio entry shows a name, a cover with a default
 * fallback, and a listener count. Clicks and missing covers go to an optional
 * OnButtonClickListener by position, and subclasses supply the bottom row's text.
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
 * Subclasses only implement getBottomText; row layout and binding are handled here.
 */
public abstract class XiamiRadioListAdapter extends ComplexListAdapter {

	private Context context;
	private List<? extends XiamiRadioListItemInfo> list;
	private int selectedid;
	/**
	 * Placeholder for entries without a cover; null until setDefaultCoverDrawable is called.
	 */
	private Drawable mDrawableCover;
	/**
	 * A colour state list resource id for row names; 0 leaves the layout colours.
	 */
	private int textcolorid;
    /**
     * May be null; every use is guarded.
     */
    OnButtonClickListener mOnButtonClickListener;
	
    public abstract String getBottomText(int total);
    
    public XiamiRadioListAdapter(Context context, List<? extends XiamiRadioListItemInfo> list) {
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
	 * The id is the position, so it is not stable across refresh.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Keeps the caller's list itself and redraws immediately.
	 */
	public void refresh(List<? extends XiamiRadioListItemInfo> list) {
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
		 * Fired each time a content row is bound with no cover, so it can repeat for one position.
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
	 * Only the fields for the holder's row type are filled; the others stay null.
	 */
	static class ViewHolder {
	    Button btnPlayAll;
	    Button btnEdit;
	    
	    TextView name;
	    ImageView coverImage;
	    TextView playCount;
	    ListItemType type;
	}
	/**
	 * Index headers and the bottom row cannot be clicked; other types can.
	 */
	@Override
	public boolean isEnabled(int position) {
	    XiamiRadioListItemInfo info = list.get(position);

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
		XiamiRadioListItemInfo info = list.get(position);
		
		if (convertView != null) {
		    holder = (ViewHolder) convertView.getTag();
		    // A reused view of a different row type has the wrong layout and holder fields, so a
		    // new view is inflated instead.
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
	                    // The position is read from the button's tag, since the listener is
	                    // attached once but the view is rebound to other positions.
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
	            convertView = LayoutInflater.from(context).inflate(R.layout.xiami_radiolist_item_view, null);
	            holder = new ViewHolder();
	            convertView.setTag(holder);
	            holder.type = info.type;

	            holder.name = (TextView)convertView.findViewById(R.id.text_name);
	            holder.coverImage = (ImageView)convertView.findViewById(R.id.img_cover);
	            holder.playCount = (TextView)convertView.findViewById(R.id.text_play_count);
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
            // Refreshed on every bind so a reused top view's buttons report the current position.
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
		    holder.name.setText(info.name);
		    if (info.getCoverImage() != null) {
		        holder.coverImage.setImageDrawable(info.getCoverImage());
		    } else {
		        holder.coverImage.setImageDrawable(mDrawableCover);
		    }
	        if ((info.getCoverImage() == null) && (mOnButtonClickListener != null)) {
	            mOnButtonClickListener.onCoverDrawableNull(position);
	        }
	        // The decimal digit is taken by truncation, not rounding: 123456 gives 123456/10000 =
	        // 12 and 123456/1000%10 = 3, so "12.3" before the unit string.
	        if (info.playCount >= 10000) {
	            // shown in units of ten thousand with one decimal place
	            holder.playCount.setText(info.playCount/10000+"."+info.playCount/1000%10+context.getResources().getString(R.string.count_unit_10_thousand)+"人收听");
	        } else {
	            // Counts below 10000 are shown in full, followed by a space and the literal
	            // suffix.
	            holder.playCount.setText(info.playCount+" 人收听");
	        }
		} else if (info.type == ListItemType.BOTTOM) {

            holder.name.setText(getBottomText(info.total));
		}
		
		// Only the name is recoloured, and only where a name view exists, since top rows have
		// none.
		if(0 != textcolorid) {
			ColorStateList  csl = context.getResources().getColorStateList(textcolorid);
			if (holder.name != null) {
				holder.name.setTextColor(csl);
			}
		}
		return convertView;
	}

}
