/*
 * Abstract adapter that shows CoverItem rows in four layouts: a top row with play-all and edit
 * buttons, index labels, content rows with name, cover and edit button, and a bottom row whose
 * text subclasses build via formatCount. Row positions travel as button tags, set on each bind, to
 * the ItemActionListener. Content rows lacking a cover fall back to defaultCover and trigger
 * onCoverMissing, and a non-zero textColor recolors titles.
 */
package app.tracklist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public abstract class TrackListAdapter4 extends IndexedListAdapter {

	public interface ItemActionListener {
		public void onPlayAllClick(int position);
		public void onEditClick(int position);
		/** Called on getView when item is a CONTENT type but has no cover bitmap yet. */
		public void onCoverMissing(int position);
	}

	/**
	 * Child views cached for one inflated row; fields its layout does not use stay null, and type
	 * tells getView which layout the view holds.
	 */
	public static class ViewHolder {
		public ListItemType type;
		public TextView title;
		public ImageView cover;
		public Button playAllButton;
		public Button editButton;
	}

	public Context context;
	public List<? extends CoverItem> items;
	/**
	 * Color resource id applied to titles; 0 keeps the layout colors.
	 */
	public int textColor;
	public ItemActionListener listener;
	public Drawable defaultCover;

	public TrackListAdapter4(Context context, List<? extends CoverItem> items) {
		this.context = context;
		this.items = items;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/** Formats the text of the bottom item from its count. */
	public abstract String formatCount(int count);

	/**
	 * Empty by default; subclasses may override it.
	 */
	public void onItemClick2(int position) {
	}

	public void setItems(List<? extends CoverItem> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	public void setDefaultCover(Drawable defaultCover) {
		this.defaultCover = defaultCover;
	}

	public void setListener(ItemActionListener listener) {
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

	/**
	 * INDEX and BOTTOM rows are disabled; TOP, CONTENT and any unrecognized type are enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		CoverItem item = items.get(position);
		if (item.type == ListItemType.TOP) return true;
		if (item.type == ListItemType.INDEX) return false;
		if (item.type == ListItemType.CONTENT) return true;
		if (item.type == ListItemType.BOTTOM) return false;
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CoverItem item = items.get(position);

		ViewHolder holder = null;
		// Drops a recycled view built for another row type, because its holder would lack this
		// type's child views.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (item.type != holder.type) {
				convertView = null;
			}
		}

		if (null == convertView) {
			if (item.type == ListItemType.TOP) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.playAllButton = (Button) convertView.findViewById(R.id.btn_playall);
				// Listeners are attached once per inflated view and read the position from the
				// tag, so they stay correct when the view is reused for another row.
				holder.playAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) v.getTag();
						if (listener != null) {
							listener.onPlayAllClick(pos);
						}
					}
				});
				holder.editButton = (Button) convertView.findViewById(R.id.btn_edit);
				holder.editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) v.getTag();
						if (listener != null) {
							listener.onEditClick(pos);
						}
					}
				});
			} else if (item.type == ListItemType.INDEX) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.title = (TextView) convertView.findViewById(R.id.text_name);
			} else if (item.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context).inflate(R.layout.coverlist_item_view2, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.title = (TextView) convertView.findViewById(R.id.text_name);
				holder.cover = (ImageView) convertView.findViewById(R.id.img_cover);
				// Content rows have no play-all button, so playAllButton stays null in their
				// holders.
				holder.editButton = (Button) convertView.findViewById(R.id.btn_edit);
				holder.editButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) v.getTag();
						if (listener != null) {
							listener.onEditClick(pos);
						}
					}
				});
			} else if (item.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.title = (TextView) convertView.findViewById(R.id.text_name);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Update tag references (needed after view recycling)
		if (item.type == ListItemType.TOP) {
			holder.playAllButton.setTag(new Integer(position));
			holder.editButton.setTag(new Integer(position));
		} else if (item.type == ListItemType.INDEX) {
			// nothing to set
		} else if (item.type == ListItemType.CONTENT) {
			holder.editButton.setTag(new Integer(position));
		} else if (item.type == ListItemType.BOTTOM) {
			// nothing to set
		}

		// Bind data
		if (item.type == ListItemType.TOP) {
			// no data needed
		} else if (item.type == ListItemType.INDEX) {
			holder.title.setText(item.name);
		} else if (item.type == ListItemType.CONTENT) {
			holder.title.setText(item.name);
			// When no cover was set or the soft reference has been cleared, defaultCover is shown
			// and onCoverMissing fires on every such bind, so the listener may be asked repeatedly
			// for the same row.
			holder.cover.setImageDrawable(null != item.getCover() ? item.getCover() : defaultCover);
			if (item.getCover() == null && listener != null) {
				listener.onCoverMissing(position);
			}
		} else if (item.type == ListItemType.BOTTOM) {
			// formatCount receives the count stored by CoverItem's count constructor.
			holder.title.setText(formatCount(item.count));
		}

		// Resolved as a color state list on each bind; top rows have no title view, hence the null
		// check.
		if (textColor != 0 && holder.title != null) {
			holder.title.setTextColor(context.getResources().getColorStateList(textColor));
		}

		return convertView;
	}
}
