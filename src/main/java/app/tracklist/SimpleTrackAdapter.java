/*
 * Binds a list of TopItem rows to views for an AdapterView, choosing one of four layouts by each
 * item's type. getView reuses a recycled view only when its holder records the same type;
 * otherwise it inflates a fresh layout and caches the child views in a ViewHolder stored as the
 * view's tag. It then writes the row position into button tags, so the shared click handlers can
 * report the tapped row to clickListener.
 */
package app.tracklist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public class SimpleTrackAdapter extends IndexedListAdapter {

	public interface ClickListener {
		void onEditClick(int position);
		void onPlayAllClick(int position);
	}

	public Context context;
	public List<? extends TopItem> items;
	public int tintColor;
	/**
	 * May stay null; every click handler checks it before calling.
	 */
	public ClickListener clickListener;

	public SimpleTrackAdapter(Context context, List<? extends TopItem> items) {
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Label for BOTTOM rows; a count of 3 gives "3 items".
	 */
	public String formatCount(int count) {
        return count + " items";
    }
	
	/**
	 * Replaces the backing list by reference and asks attached views to redraw.
	 */
	public void setItems(List<? extends TopItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

    // #region BaseAdapter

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
		// Ids are positions, so they do not follow an item across setItems.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		TopItem item = items.get(position);
		View returnedView = convertView;
		ViewHolder viewHolder = null;
		
		// recycle
		if (null != convertView) {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled view built for another row type lacks the child views this type needs, so
			// it is dropped and a new one is inflated.
			if (item.type != viewHolder.type) {
				returnedView = null;
			}
		}

		// Each branch stores the holder as the view's tag and records its type, which the recycle
		// check above relies on next time.
		if (null == returnedView) {
			switch (item.type) {
			case TOP:
				returnedView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_top_view, null);
				viewHolder = new ViewHolder();
				returnedView.setTag(viewHolder);
				viewHolder.type = item.type;

				viewHolder.playAllButton = (Button) returnedView
						.findViewById(R.id.btn_playall);
				viewHolder.playAllButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tag is reset to the current position on every bind, so a reused
						// button reports the row it now shows, not the row it was created for.
						int index = (Integer) v.getTag();
						if (clickListener != null) {
							clickListener.onPlayAllClick(index);
						}
					}
				});
				viewHolder.editButton = (Button) returnedView
						.findViewById(R.id.btn_edit);
				viewHolder.editButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						if (clickListener != null) {
							clickListener.onEditClick(index);
						}
					}
				});
				break;
			case INDEX:
				returnedView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_index_view, null);
				viewHolder = new ViewHolder();
				returnedView.setTag(viewHolder);
				viewHolder.type = item.type;

				viewHolder.title = (TextView) returnedView
						.findViewById(R.id.text_name);
				break;
			case CONTENT:
				returnedView = LayoutInflater.from(context).inflate(
						R.layout.list_item_third_hotspot, null);
				viewHolder = new ViewHolder();
				returnedView.setTag(viewHolder);
				viewHolder.type = item.type;

				viewHolder.title = (TextView) returnedView
						.findViewById(R.id.text_name);
				viewHolder.lockIcon = (ImageView) returnedView.findViewById(R.id.img_locked);
				viewHolder.signalIcon = (ImageView)returnedView.findViewById(R.id.img_signal_level);
				viewHolder.editButton = (Button) returnedView
						.findViewById(R.id.btn_edit);
				viewHolder.editButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						if (clickListener != null) {
							clickListener.onEditClick(index);
						}
					}
				});
				break;
			case BOTTOM:
				returnedView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_bottom_view, null);
				viewHolder = new ViewHolder();
				returnedView.setTag(viewHolder);
				viewHolder.type = item.type;

				viewHolder.title = (TextView) returnedView
						.findViewById(R.id.text_name);
				break;
			default:
				break;
			}
		} else {
			viewHolder = (ViewHolder) returnedView.getTag();
		}

		// Positions are written here on every bind rather than at inflation, because holders are
		// reused across rows.
		switch (item.type) {
		case TOP:
			viewHolder.playAllButton.setTag(new Integer(position));
			viewHolder.editButton.setTag(new Integer(position));
			break;
		case INDEX:
			break;
		case CONTENT:
			viewHolder.editButton.setTag(new Integer(position));
			break;
		case BOTTOM:
			break;
		default:
			break;
		}
		
		switch (item.type) {
		case TOP:
			break;
		case INDEX:
			viewHolder.title.setText(item.name);
			break;
		case CONTENT:
			viewHolder.title.setText(item.name);
			// INVISIBLE, unlike GONE, keeps the lock icon's space in the layout when it is hidden.
			if (item.selectable) {
				viewHolder.lockIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.lockIcon.setVisibility(View.INVISIBLE);
			}
			// sortIndex picks the signal icon: 0 or 1 gives icon_wifi1, 2 gives icon_wifi2, and 3
			// or more gives icon_wifi3. Negative values also take the first case.
			if (item.sortIndex <= 1) {
				viewHolder.signalIcon.setBackgroundResource(R.drawable.icon_wifi1);
			} else if (item.sortIndex <= 2) {
				viewHolder.signalIcon.setBackgroundResource(R.drawable.icon_wifi2);
			} else {
				viewHolder.signalIcon.setBackgroundResource(R.drawable.icon_wifi3);
			}
			break;
		case BOTTOM:
			viewHolder.title.setText(formatCount(item.count));
			break;
		default:
			break;
		}
		
		if (0 != tintColor) {
            ColorStateList stateList = context.getResources().getColorStateList(tintColor);

		}
		
		return returnedView;
	}
	
	/**
	 * Child view cache kept in each row's tag. type decides which fields were filled; the rest
	 * stay null.
	 */
	public static class ViewHolder {
        public ListItemType type;

        public Button playAllButton;
        public TextView title;
        public ImageView lockIcon;
        public ImageView signalIcon;
        public Button editButton;
    }
	
	/**
	 * INDEX and BOTTOM rows report disabled, so the list does not treat them as clickable items;
	 * TOP and CONTENT rows do.
	 */
	@Override
	public boolean isEnabled(int position) {
		switch (items.get(position).type) {
		case TOP:
			return true;
		case INDEX:
			return false;
		case CONTENT:
			return true;
		case BOTTOM:
			return false;
		}

		// Covers any type value not listed above.
		return true;
	}

	// #endregion

}
