/*
 * Renders a track list as a top bar with play-all and edit buttons, index headers, plain title
 * entries with an edit button, and a bottom row. Each row's child views are cached in a ViewHolder
 * tagged on the row. A recycled row is reused only when its holder has the same item type. Button
 * clicks read the position stored in the button's tag at bind time and hand it to the
 * ItemClickListener if one is set.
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

public class TrackListAdapter5 extends IndexedListAdapter {
	public interface ItemClickListener {
		public void onEditClick(int index);

		public void onPlayAllClick(int index);
	}

	/**
	 * Per-row cache of child views; a row uses only the fields its type inflates, so titleView is
	 * null for the top bar.
	 */
	public static class ViewHolder {
		public ListItemType type;
		public TextView titleView;
		public View playAllButton;
		public View editButton;
	}

	public Context context;
	public List<? extends SongCountItem> items;
    public ItemClickListener listener;
    public int textColor;

	public TrackListAdapter5(Context context, List<? extends SongCountItem> items) {
		this.context = context;
		this.items = items;
	}

	public void onItemSelected(int position) {
		// intentionally empty
	}

	/**
	 * Takes a color resource id, resolved in getView through getColorStateList; 0 keeps the
	 * layout's own color.
	 */
	public void setTextColor(int color){
		textColor = color;
	}

	public String formatCount(int count){
		throw null;
	}

	public void setItems(List<? extends SongCountItem> items) {
		this.items = items;
        notifyDataSetChanged();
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
		// The position serves as the id, so ids stay meaningful only while the item order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SongCountItem item = items.get(position);
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row inflated for another item type lacks the child views this one needs,
			// so a new layout is inflated.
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
				holder.playAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The position comes from the tag written on the latest bind, and the
                        // listener is looked up at click time.
                        int index = (Integer)v.getTag();
                        if(listener != null){
                            listener.onPlayAllClick(index);
                        }
					}
				});
				holder.editButton = convertView.findViewById(R.id.btn_edit);
				// Unfocusable buttons let the row keep receiving the list's item clicks.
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
						R.layout.device_simplelist_item_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.titleView = (TextView) convertView
						.findViewById(R.id.text_name);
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

		// Tags are rewritten on every bind so recycled buttons report their new row, not the row
		// they were created for.
		if (item.type == ListItemType.TOP) {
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
			holder.titleView.setText(item.name);
		}
		else if (item.type == ListItemType.BOTTOM) {
			holder.titleView.setText(formatCount(item.count));
		}


        // Only rows with a title view are recolored, and only after a nonzero color resource has
        // been set.
        if(textColor != 0){
            if(holder.titleView != null){
                holder.titleView.setTextColor(context.getResources().getColorStateList(textColor));
            }
        }
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// INDEX and BOTTOM rows are disabled so the list ignores taps on them; TOP, CONTENT and
		// any other type stay enabled.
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
