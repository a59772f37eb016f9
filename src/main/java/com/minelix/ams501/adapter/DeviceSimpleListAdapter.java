/*
 * Backs a ListView of named entries with the same four row kinds as the other device adapters: a
 * TOP bar with play-all and edit buttons, INDEX headings, CONTENT rows holding a name and edit
 * button, and a BOTTOM total line. getView matches a recycled row's ViewHolder type before reusing
 * it, stores the current position in each button's tag, and the click listeners read that tag to
 * call the registered OnButtonClickListener. refresh swaps in a new list and triggers a redraw.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class DeviceSimpleListAdapter extends ComplexListAdapter {
	private Context context;
	private List<? extends SimpleListItemInfo> list;

	private int selectedid;
	private int textcolorid;

	public DeviceSimpleListAdapter(Context context,
			List<? extends SimpleListItemInfo> list) {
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

	public void refresh(List<? extends SimpleListItemInfo> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Buttons are held as plain View, so both the TOP and the CONTENT layouts can supply them
	 * without a cast.
	 */
	static class ViewHolder {
		ListItemType type;
		View btnPlayAll;
		View btnAdd;
		View btnEdit;
		TextView name;
	}

	public interface OnButtonClickListener {
		void onClickPlayAll(int position);

		void onClickAdd(int position);

		void onClickEdit(int position);
	}

	OnButtonClickListener mOnButtonClickListener;

	public void setOnButtonClickListener(
			OnButtonClickListener onButtonClickListener) {
		mOnButtonClickListener = onButtonClickListener;
	}

	public void SetSelectedId(int selectedid) {
		this.selectedid = selectedid;
	}

	public int GetSelectedId() {
		return this.selectedid;
	}

	public void SetTextColor(int colorid) {
		this.textcolorid = colorid;
	}

	/**
	 * INDEX and BOTTOM rows are not selectable, while TOP, CONTENT and any other type are.
	 */
	@Override
	public boolean isEnabled(int position) {
		SimpleListItemInfo info = list.get(position);
		if (info.type == ListItemType.TOP) {
			return true;
		} else if (info.type == ListItemType.INDEX) {
			return false;
		} else if (info.type == ListItemType.CONTENT) {
			return true;
		} else if (info.type == ListItemType.BOTTOM) {
			return false;
		}

		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		SimpleListItemInfo info = list.get(position);
		// A recycled view is only usable if its holder was built for the same row type, because
		// each layout fills different holder fields.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (info.type != holder.type) {
				convertView = null;
			}
		}
		if (convertView == null) {
			if (info.type == ListItemType.TOP) {
	            convertView=LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
                holder=new ViewHolder();
                convertView.setTag(holder);
                holder.type = info.type;

                holder.btnPlayAll = convertView.findViewById(R.id.btn_playall);
                holder.btnPlayAll.setOnClickListener(new OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					// Reads the position from the tag set on each bind, since this listener
    					// stays attached while the view is recycled to other rows.
    					int position = (Integer)v.getTag();
    					if (mOnButtonClickListener != null)
    					{
    						mOnButtonClickListener.onClickPlayAll(position);
    					}
    				}
                	
                });
                    
                                                    
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
                // Keeping the button out of focus lets the surrounding list row still get item
                // clicks.
                holder.btnEdit.setFocusable(false); 
                holder.btnEdit.setOnClickListener(new OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					int position = (Integer)v.getTag();
    					if (mOnButtonClickListener != null)
    					{
    						mOnButtonClickListener.onClickEdit(position);
    					}
    				}
                	
               });
			} else if (info.type == ListItemType.INDEX) {
	            convertView=LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
                holder=new ViewHolder();
                convertView.setTag(holder);
                holder.type = info.type;
                holder.name=(TextView)convertView.findViewById(R.id.text_name);
			} else if (info.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context).inflate(R.layout.device_simplelist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
                holder.btnEdit.setFocusable(false); 
                holder.btnEdit.setOnClickListener(new OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					int position = (Integer)v.getTag();
    					if (mOnButtonClickListener != null)
    					{
    						mOnButtonClickListener.onClickEdit(position);
    					}
    				}
                	
               });

			} else if (info.type == ListItemType.BOTTOM) {
	            convertView=LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
                holder=new ViewHolder();
                convertView.setTag(holder);
                holder.type = info.type;
                holder.name=(TextView)convertView.findViewById(R.id.text_name);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// These tags must be rewritten on every bind, whether the view is new or reused, to keep
		// button clicks tied to the current row.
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
		} else if (info.type == ListItemType.CONTENT) {
			holder.name.setText(info.name);
		} else if (info.type == ListItemType.BOTTOM) {
			// The BOTTOM text comes from getBottomText, so it can be changed in one place.
			holder.name.setText(getBottomText(info.total));

		}
		// TOP rows have no name view, so the null check lets a set text color be skipped there.
		if (textcolorid != 0 && holder.name != null) {
			holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		}
		return convertView;
	}

	/**
	 * Appends a fixed suffix literal to the count, so 5 becomes "5" followed by that suffix; the
	 * method is public and not final, so a subclass can override the wording.
	 */
	public String getBottomText (int totalCount) {
		return totalCount + "首歌";
	}
}
