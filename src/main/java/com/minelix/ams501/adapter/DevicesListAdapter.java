/*
 * Drives a ListView of devices using the same four row kinds as the track lists: a TOP header with
 * buttons, INDEX labels, CONTENT device rows and a BOTTOM count row. Each device row shows its
 * name and a paired icon. getView reuses a recycled row only when its ViewHolder was built for the
 * same kind, and inflates and caches a new one otherwise. Row positions are written into button
 * tags on each bind, so the click listeners hand the current position to the
 * OnButtonClickListener. refresh replaces the list and redraws.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class DevicesListAdapter extends ComplexListAdapter {
	
	/**
	 * Gets button clicks together with the position of the row that holds the button.
	 */
	public interface OnButtonClickListener {
		void onClickPlayAll(int position);
		void onClickEdit(int position);
		void onClickAdd(int position);
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public DevicesListAdapter(Context context, List<? extends DevicesListItemInfo> list) {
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

	/**
	 * Ids equal positions, so they do not follow an item once the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps the backing list, and notifyDataSetChanged makes the ListView rebuild its visible rows
	 * from it.
	 */
	public void refresh(List<? extends DevicesListItemInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		mOnButtonClickListener = listener;
	}

	public void SetSelectedId(int id) {
		this.selectedid = id;
	}

	public int GetSelectedId() {
		return selectedid;
	}

	public void SetTextColor(int id) {
		this.textcolorid = id;
	}

	/**
	 * Only TOP and CONTENT rows respond to item clicks; INDEX and BOTTOM rows are disabled, and an
	 * unknown type counts as enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		DevicesListItemInfo item = list.get(position);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		final DevicesListItemInfo item = list.get(position);
		// A recycled row of another kind has different subviews, so it is discarded and the
		// matching layout is inflated below.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (item.type != holder.type) {
				convertView = null;
			}
		}
		if (convertView == null) {
			if (item.type == ListItemType.TOP) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_top_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				
				holder.btnPlayAll = (Button) convertView.findViewById(R.id.btn_playall);
				// The position comes from the button's tag at click time, so one listener serves
				// whatever row the view is later bound to.
				holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
				
				holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickEdit(position);
						}
					}
				});

			} else if (item.type == ListItemType.INDEX) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_index_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;

				holder.name = (TextView)convertView
						.findViewById(R.id.text_name);

			} else if (item.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_item_wifi, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				
				holder.name = (TextView)convertView
							.findViewById(R.id.text_name);

				// Only device rows fill paired; header, index and bottom holders leave it null.
				holder.paired = (ImageView)convertView
						.findViewById(R.id.img_paired);

				holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickEdit(position);
						}
					}
				});
			} else if (item.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_bottom_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;

				holder.name = (TextView)convertView
						.findViewById(R.id.text_name);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Button tags are refreshed on every bind because recycled rows move between positions.
		if (item.type == ListItemType.TOP) {
			holder.btnPlayAll.setTag(new Integer(position));
			holder.btnEdit.setTag(new Integer(position));
		} else if (item.type == ListItemType.INDEX) {
		} else if (item.type == ListItemType.CONTENT) {
			holder.btnEdit.setTag(new Integer(position));
		} else if (item.type == ListItemType.BOTTOM) {
		}
		if (item.type != ListItemType.TOP) {
			if (item.type == ListItemType.INDEX) {
				holder.name.setText(item.name);
			} else if (item.type == ListItemType.CONTENT) {
				holder.name.setText(item.name);
				
				// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not
				// shift between paired and unpaired devices.
				if (item.paired) {
					holder.paired.setVisibility(View.VISIBLE);
				} else {
					holder.paired.setVisibility(View.INVISIBLE);
				}
			} else if (item.type == ListItemType.BOTTOM) {
				// For total 3 the row reads "3 items".
				holder.name.setText(getBottomText(item.total));
			}
		}
		if (this.textcolorid != 0) {
			context.getResources().getColorStateList(
					this.textcolorid);
		}

		return convertView;
	}

	/**
	 * The word "items" is a fixed English literal, not a string resource, and stays plural for a
	 * total of 1.
	 */
	public String getBottomText(int total) {
		return total + " items";
	}

	OnButtonClickListener mOnButtonClickListener;
	
	private List<? extends DevicesListItemInfo> list;
	private Context context;
	private int textcolorid;
	private int selectedid;

	/**
	 * Caches subviews per row; type tells getView which layout the row was inflated from.
	 */
	static class ViewHolder {
		TextView name;
		ImageView paired;
		Button btnAdd;
		Button btnPlayAll;
		Button btnEdit;
		ListItemType type;
	}
}
