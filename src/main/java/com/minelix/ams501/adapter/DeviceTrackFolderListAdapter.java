/*
 * Backs a ListView of folders with four row kinds taken from each item's type: a TOP bar with
 * play-all and edit buttons, INDEX headings, CONTENT rows with name, song count, path and cover
 * image, and a BOTTOM folder total. getView reuses a recycled row only when its ViewHolder type
 * matches, rebinds each button's tag to the current position, and the click listeners read that
 * tag to call the registered OnButtonClickListener. Text color is kept in a field and applied on
 * every bind.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class DeviceTrackFolderListAdapter extends ComplexListAdapter {
	private Context context;
	private List<? extends DeviceTrackFolderListItemInfo> list;

	private int selectedid;
	private int textcolorid;

	public DeviceTrackFolderListAdapter(Context context,
			List<? extends DeviceTrackFolderListItemInfo> list) {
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

	public void refresh(List<? extends DeviceTrackFolderListItemInfo> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * subCounts, path and coverImage are only filled for CONTENT rows, and name only for INDEX,
	 * CONTENT and BOTTOM rows.
	 */
	static class ViewHolder {
		ListItemType type;
		Button btnPlayAll;
		Button btnAdd;
		View btnEdit;
		TextView name;
		TextView subCounts;
		TextView path;
		ImageView coverImage;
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
	 * INDEX and BOTTOM rows cannot be selected; TOP, CONTENT and any other type can.
	 */
	@Override
	public boolean isEnabled(int position) {
		DeviceTrackFolderListItemInfo info = list.get(position);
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
		DeviceTrackFolderListItemInfo info = list.get(position);
		// Layouts differ by row type, so a recycled view built for another type is discarded and a
		// fresh one inflated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (info.type != holder.type) {
				convertView = null;
			}
		}
		if (convertView == null) {
			if (info.type == ListItemType.TOP) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_top_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.btnPlayAll = (Button) convertView
						.findViewById(R.id.btn_playall);

				holder.btnPlayAll.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The position is read from the tag, since this listener is set once at
						// inflation while the view may be reused for other rows.
						int position = (Integer) v.getTag();
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}

				});

				holder.btnEdit = convertView
						.findViewById(R.id.btn_edit);
				holder.btnEdit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickEdit(position);
						}
					}

				});
			} else if (info.type == ListItemType.INDEX) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_index_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView) convertView
						.findViewById(R.id.text_name);
			} else if (info.type == ListItemType.CONTENT) {
				// Folder rows use a separate item layout that also carries a count, a path and a
				// cover image.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.phone_folderlist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView) convertView
						.findViewById(R.id.text_name);
				holder.subCounts = (TextView) convertView
						.findViewById(R.id.text_sub_counts);
				holder.path = (TextView) convertView.findViewById(R.id.text_path);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
				holder.btnEdit = (ImageButton) convertView
						.findViewById(R.id.btn_edit);
				// Without this the edit button would take focus and block item clicks on the row.
				holder.btnEdit.setFocusable(false);
				holder.btnEdit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickEdit(position);
						}
					}

				});

			} else if (info.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_bottom_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView) convertView
						.findViewById(R.id.text_name);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Tags are refreshed on every bind so that clicks on a reused button report the row now
		// shown.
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
			// The count is followed by the songs_unit string, so 8 shows as "8" plus that unit
			// text.
			holder.subCounts.setText(info.subCounts + context.getResources().getString(R.string.songs_unit));
			holder.path.setText(info.path);
			// imageResId is used directly as a drawable resource id taken from the item.
			holder.coverImage.setImageResource(info.imageResId);
		} else if (info.type == ListItemType.BOTTOM) {
			// The folder total is followed by the folders_unit string, for example 3 followed by
			// that unit.
			holder.name.setText(info.total + context.getResources().getString(R.string.folders_unit));

		}

		// TOP rows have no name view, so the color is only applied where one exists.
		if (textcolorid != 0 && holder.name != null) {
			holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		}
		return convertView;
	}
}
