/*
 * Drives a ListView of device tracks, handling four row kinds read from each item's type: a TOP
 * header with play-all and edit buttons, INDEX section labels, CONTENT track rows and a BOTTOM
 * total row. getView inflates one layout per kind and caches its subviews in a ViewHolder stored
 * as the row's tag. A recycled row is reused only when its holder was built for the same kind.
 * Button clicks reach the listener given to setOnButtonClickListener, along with the row position
 * written into the button's tag on each bind. refresh swaps in a new list and redraws.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class DeviceTrackListAdapter extends ComplexListAdapter {
	
	/**
	 * Receives header and row button clicks, each with the list position of the row the button sat
	 * in.
	 */
	public interface OnButtonClickListener {
		void onClickPlayAll(int position);
		void onClickEdit(int position);
		void onClickAdd(int position);
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so the list must stay valid for as long as the
	 * ListView shows this adapter.
	 */
	public DeviceTrackListAdapter(Context context, List<? extends DeviceTrackListItemInfo> list) {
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
	 * Ids are plain positions, so the same id names a different item after refresh changes or
	 * reorders the list.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the backing list, then notifyDataSetChanged makes the ListView query getCount and
	 * getView again for the visible rows.
	 */
	public void refresh(List<? extends DeviceTrackListItemInfo> list) {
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
	 * TOP and CONTENT rows are clickable, while INDEX labels and the BOTTOM total are not; any
	 * other type falls through to clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		DeviceTrackListItemInfo item = list.get(position);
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

		final DeviceTrackListItemInfo item = list.get(position);
		// Layouts differ by kind, so a recycled row built for another kind is dropped here and a
		// fresh one is inflated below.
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
				
				holder.btnPlayAll = convertView.findViewById(R.id.btn_playall);
				// The listener is created once per inflated header and reads the position from the
				// button's tag at click time, so it stays correct after the row is rebound.
				holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
				
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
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
						R.layout.device_tracklist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				
				holder.name = (TextView)convertView
							.findViewById(R.id.text_name);

				holder.artist = (TextView)convertView
						.findViewById(R.id.text_artist);

				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
				// A focusable button inside a ListView row would stop the row itself from
				// receiving item clicks.
				holder.btnEdit.setFocusable(false);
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
		// Tags are set on every bind, not only on inflate, because a reused row may now stand at a
		// different position.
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
				// For artist "A" and album "B" the second line reads "A", then the middle_dot
				// resource text, then "B".
				holder.artist.setText(item.artist + context.getResources().getString(R.string.middle_dot) + item.album);
			} else if (item.type == ListItemType.BOTTOM) {
				// For total 12 the text is "12" followed by the songs_unit resource text.
				holder.name.setText(item.total + context.getResources().getString(R.string.songs_unit));
			}
		}
		if (this.textcolorid != 0) {
			context.getResources().getColorStateList(
					this.textcolorid);
		}

		return convertView;
	}

	OnButtonClickListener mOnButtonClickListener;
	
	private List<? extends DeviceTrackListItemInfo> list;
	private Context context;
	private int textcolorid;
	private int selectedid;

	/**
	 * Caches a row's subviews so findViewById runs only on inflate; type records which layout the
	 * row holds, and fields for other kinds stay null.
	 */
	static class ViewHolder {
		TextView name;
		TextView artist;
		View btnAdd;
		View btnPlayAll;
		View btnEdit;
		ListItemType type;
	}
}
