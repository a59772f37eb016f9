/*
 * Drives a ListView of favorite tracks, handling four row kinds: a TOP header with play-all and
 * edit buttons, INDEX labels, CONTENT track rows and a BOTTOM song count. It works like the other
 * track adapters, inflating one layout per kind, caching subviews in a ViewHolder tag and reusing
 * a recycled row only when its kind matches. Two things differ. The header's play-all button is
 * hidden while AppContext reports mInOffCarMode. A text color set through SetTextColor is applied
 * to the name and artist views on every bind. Button clicks reach the OnButtonClickListener with
 * the position stored in each button's tag.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import java.util.List;

public class FavoriteTrackListAdapter extends ComplexListAdapter {
	
	/**
	 * Receives button clicks with the position of the row that holds the button.
	 */
	public interface OnButtonClickListener {
		void onClickPlayAll(int position);
		void onClickEdit(int position);
		void onClickAdd(int position);
	}
	
	/**
	 * Keeps the caller's list reference; later edits to it take effect after refresh or another
	 * notifyDataSetChanged.
	 */
	public FavoriteTrackListAdapter(Context context, List<? extends FavoriteTrackListItemInfo> list) {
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
	 * Returning the position means ids are not stable across list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the list and asks the ListView to rebind its visible rows.
	 */
	public void refresh(List<? extends FavoriteTrackListItemInfo> list) {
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
	 * Header and track rows take item clicks; INDEX and BOTTOM rows are disabled, and unmatched
	 * types default to enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		FavoriteTrackListItemInfo item = list.get(position);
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

		final FavoriteTrackListItemInfo item = list.get(position);
		// Layouts differ per kind, so a recycled row whose holder type differs is thrown away and
		// a new one inflated.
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
				// The mode is checked here and again on every bind, so a reused TOP view follows
				// the current mode.
				if (AppContext.getInstance().mInOffCarMode) {
					holder.btnPlayAll.setVisibility(View.INVISIBLE);
				}
				// The click reads the position from the tag set on the latest bind, not the one at
				// inflate time.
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
						R.layout.favoritelist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				
				holder.name = (TextView)convertView
							.findViewById(R.id.text_name);

				holder.artist = (TextView)convertView
						.findViewById(R.id.text_artist);

				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
				// Without this, the focusable button would take the row's focus and the ListView
				// would stop delivering item clicks for the row.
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
		if (item.type == ListItemType.TOP) {
			holder.btnPlayAll.setTag(new Integer(position));
			// Both states are set on each bind, so a header hidden under an earlier mode shows
			// again once the mode is off.
			holder.btnPlayAll.setVisibility(AppContext.getInstance().mInOffCarMode ? View.INVISIBLE : View.VISIBLE);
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
				// When the artist is null, both the artist and the middle dot are left out. For
				// example, a null artist with album "X" shows just "X". A null album is left out.
				String string = "";
				if (item.artist != null) {
					string += item.artist + context.getResources().getString(R.string.middle_dot);
				}
				// Both null gives an empty line, and artist "A" with a null album gives "A"
				// followed by the dot.
				if (item.album != null) {
					string += item.album;
				}
				holder.artist.setText(string);
			} else if (item.type == ListItemType.BOTTOM) {
				// For total 5 the text is "5" followed by the songs_unit resource text.
				holder.name.setText(item.total + context.getResources().getString(R.string.songs_unit));
			}
		}
		// A textcolorid of 0 means no color was set, and the rows keep their layout colors.
		if (this.textcolorid != 0) {
			ColorStateList colors = context.getResources().getColorStateList(
					this.textcolorid);
			// Header holders have neither view, so these checks skip them; INDEX and BOTTOM rows
			// color only their name.
			if (holder.name != null) {
				holder.name.setTextColor(colors);
			}
			if (holder.artist != null) {
				holder.artist.setTextColor(colors);
			}
		}

		return convertView;
	}

	OnButtonClickListener mOnButtonClickListener;
	
	private List<? extends FavoriteTrackListItemInfo> list;
	private Context context;
	private int textcolorid;
	private int selectedid;

	/**
	 * Per-row cache of subviews; type records the layout kind so getView can reject a recycled row
	 * of the wrong kind.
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
