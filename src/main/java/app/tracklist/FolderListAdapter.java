/*
 * Renders a folder list with four kinds of row: a top bar with play-all and edit buttons, index
 * headers, folder entries showing name, song count, path and cover, and a bottom row with the
 * folder count. getView picks a layout from each item's type and caches the child views it looks
 * up in a ViewHolder stored as the row's tag. A recycled row is reused only when its holder has
 * the same type. Button clicks read the row position stored in the button's tag and pass it to the
 * registered ItemClickListener, so every bind must refresh those tags.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public class FolderListAdapter extends IndexedListAdapter {
	/**
	 * Receives the adapter position of the row whose button was tapped; clicks are dropped while
	 * no listener is set.
	 */
	public interface ItemClickListener {
		public void onEditClick(int index);

		public void onPlayAllClick(int index);
	}

	/**
	 * Per-row cache of child views; only the fields used by its row type are filled, the others
	 * stay null.
	 */
	public static class ViewHolder {
		/**
		 * Type of the layout this row was inflated for, compared with the next item's type to
		 * decide whether the row can be reused.
		 */
		public ListItemType type;
		public TextView titleView;
		public Button playAllButton;
		public View editButton;
		public TextView countView;
		public TextView pathView;
		public ImageView coverView;
	}

	public Context context;
	/**
	 * Backing rows in display order; adapter positions index straight into this list, so it must
	 * be non-null before the list asks for a count.
	 */
	public List<? extends FolderListItem> items;
    public ItemClickListener listener;
    /**
     * Color state list resource id for titles; the default 0 leaves each layout's own text color
     * in place.
     */
    public int textColor;



	public FolderListAdapter(Context context, List<? extends FolderListItem> items) {
		this.context = context;
		this.items = items;
	}

	public void onItemSelected(int position) {
		// intentionally empty
	}

	/**
	 * Keeps a reference to the caller's list rather than a copy, then asks attached views to
	 * redraw with it.
	 */
	public void setItems(List<? extends FolderListItem> items) {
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
		// The position doubles as the id, so an id only identifies the same folder while the list
		// order stays unchanged.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FolderListItem item = items.get(position);
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row built for another type lacks the child views this type needs, so it
			// is dropped and a fresh one inflated; for example, a CONTENT row offered to an INDEX
			// item.
			if(item.type != holder.type) {//无法复用
				convertView = null;
			}
		}
		if (convertView == null) {
			if (item.type == ListItemType.TOP) {
				// Inflated without a parent, so the list attaches the view itself when getView
				// returns it.
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_top_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.playAllButton = (Button) convertView.findViewById(R.id.btn_playall);
				holder.playAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The position is read from the tag at click time and the listener field
                        // is read then too, so setListener may be called after rows already exist.
                        int index = (Integer)v.getTag();
                        if(listener != null){
                            listener.onPlayAllClick(index);
                        }
					}
				});
				holder.editButton = convertView.findViewById(R.id.btn_edit);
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
						R.layout.phone_folderlist_item_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.titleView = (TextView) convertView
						.findViewById(R.id.text_name);
				holder.countView = (TextView) convertView
						.findViewById(R.id.text_sub_counts);
				holder.pathView = (TextView) convertView.findViewById(R.id.text_path);
				holder.coverView = (ImageView)convertView.findViewById(R.id.img_cover);
				holder.editButton = (ImageButton) convertView
						.findViewById(R.id.btn_edit);
				// Keeping the edit button unfocusable lets the row itself still receive the list's
				// item clicks.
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

		// Runs on every bind, fresh or recycled, so a reused button reports its new position
		// instead of the one it was first bound with.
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
			// The song count is concatenated directly in front of the songs_unit string, with no
			// separator added here.
			holder.countView.setText(item.songCount + context.getResources().getString(R.string.songs_unit));
			holder.pathView.setText(item.path);
			holder.coverView.setImageResource(item.coverResId);
		}
		else if (item.type == ListItemType.BOTTOM) {
			// The folder count carried by the bottom item is joined the same way with the
			// folders_unit string.
			holder.titleView.setText(item.folderCount + context.getResources().getString(R.string.folders_unit));
		}


        // TOP rows never get a title view, so the null check skips them; every other kind is
        // recolored once textColor is set.
        if(textColor != 0 && holder.titleView != null){
            holder.titleView.setTextColor(context.getResources().getColorStateList(textColor));
        }
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// INDEX and BOTTOM rows are reported disabled so the list treats them as non-clickable;
		// TOP, CONTENT and any other type stay enabled.
		FolderListItem item = items.get(position);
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
