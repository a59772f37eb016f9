/*
 * Renders the play queue as a top bar with play-all and edit buttons, index headers, song entries
 * and a bottom row showing the song count. Song entries show an indicator when their item index
 * equals selectedPosition, which the caller sets and which takes effect on the next redraw. Child
 * views are cached in a ViewHolder tagged on each row, and a recycled row is reused only for the
 * same item type. Button clicks forward the position stored in the button's tag to the
 * ItemClickListener.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public class QueueListAdapter extends IndexedListAdapter {
	public interface ItemClickListener {
		public void onEditClick(int index);

		public void onPlayAllClick(int index);
	}

	/**
	 * Caches a row's child views; the indicator is filled only for song entries, and the play-all
	 * button only for the top bar.
	 */
	public static class ViewHolder {
		public ListItemType type;
		public TextView titleView;
		public View indicatorView;
		public View playAllButton;
		public View editButton;
	}

	public Context context;
	public List<? extends SongCountItem> items;
    public ItemClickListener listener;
    public int textColor;

	/**
	 * Compared with each content item's index, not its adapter position; the default -1 lights no
	 * indicator unless an item's index is also -1.
	 */
	public int selectedPosition = -1;



	public QueueListAdapter(Context context, List<? extends SongCountItem> items) {
		this.context = context;
		this.items = items;
	}

	public void onItemSelected(int position) {
		// intentionally empty
	}

	/**
	 * Expects a color resource id, not a color value, because getView resolves it with
	 * getColorStateList; 0 turns custom coloring off.
	 */
	public void setTextColor(int color){
		textColor = color;
	}

	public void setItems(List<? extends SongCountItem> items) {
		this.items = items;
        notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so rows already on screen keep their old indicator until
	 * the list redraws.
	 */
	public void setSelectedPosition(int pos){
		this.selectedPosition = pos;
	}

    public void setListener(ItemClickListener listener){
        this.listener = listener;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SongCountItem item = items.get(position);
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row inflated for another item type lacks the needed child views, so it is
			// discarded and a new layout inflated.
			if(item.type != holder.type) {//无法复用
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
				holder.playAllButton = convertView.findViewById(R.id.btn_playall);
				// Unfocusable buttons leave the row able to receive the list's own item clicks.
				holder.playAllButton.setFocusable(false);
				holder.playAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the position set during the latest bind, so a recycled
						// button reports its current row.
						int index = (Integer) v.getTag();
						if (listener != null) {
							listener.onPlayAllClick(index);
						}
					}
				});
				holder.editButton = convertView.findViewById(R.id.btn_edit);
				holder.editButton.setFocusable(false);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (Integer)v.getTag();
                        if(listener != null){
                            listener.onEditClick(index);
                        }
                    }
                });
			}
			else if (item.type == ListItemType.INDEX) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_index_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.titleView = (TextView) convertView
						.findViewById(R.id.text_name);
			}
			else if (item.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.queue_list_item_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.titleView = (TextView) convertView
						.findViewById(R.id.text_name);
				holder.indicatorView = convertView.findViewById(R.id.img_indicator);
				holder.editButton = convertView
						.findViewById(R.id.btn_edit);
				holder.editButton.setFocusable(false);
				holder.editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						if(listener != null){
							listener.onEditClick(index);
						}
					}
				});
			}
			else if (item.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_bottom_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.titleView = (TextView) convertView
						.findViewById(R.id.text_name);
			}
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}//convertView != null

		if (item.type == ListItemType.TOP) {
            // Tags are refreshed on every bind, including recycled rows, so clicks never report a
            // stale position.
            holder.playAllButton.setTag((Integer)position);
            holder.editButton.setTag((Integer) position);
		}
		else if(item.type == ListItemType.INDEX){

		}
		else if(item.type == ListItemType.CONTENT){
			holder.editButton.setTag((Integer)position);
		}
		else if(item.type == ListItemType.BOTTOM){

		}

		if (item.type == ListItemType.TOP) {
			//do nothing
		}
		else if (item.type == ListItemType.INDEX) {
			holder.titleView.setText(item.name);
		}
		else if (item.type == ListItemType.CONTENT) {
			// Matches on item.index rather than position; a song at adapter position 3 whose index
			// is 1 shows the indicator when selectedPosition is 1.
			if(selectedPosition == item.index){
				holder.indicatorView.setVisibility(View.VISIBLE);
			}
			else{
				// INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned
				// whether or not a row is selected.
				holder.indicatorView.setVisibility(View.INVISIBLE);
			}
			holder.titleView.setText(item.name);
		}
		else if (item.type == ListItemType.BOTTOM) {
			// The song count is joined directly in front of the songs_unit string, with no
			// separator.
			holder.titleView.setText(item.count + context.getString(R.string.songs_unit));
		}


        // Top rows have no title view and are skipped; other rows take the configured color once
        // textColor is nonzero.
        if(textColor != 0 && holder.titleView != null){
            holder.titleView.setTextColor(context.getResources().getColorStateList(textColor));
        }
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header and footer rows report disabled so they cannot be clicked; top, song and any
		// other rows stay enabled.
		SongCountItem item = items.get(position);
		if (item.type == ListItemType.TOP) {
			return true;
		}
		else if (item.type == ListItemType.INDEX) {
			return false;
		}
		else if (item.type == ListItemType.CONTENT) {
			return true;
		}
		else if (item.type == ListItemType.BOTTOM) {
			return false;
		}
		return true;
	}

}
