/*
 * Abstract adapter for album rows that picks a layout per row type and binds each AlbumItem3 into
 * it. Subclasses supply formatCount for the bottom row's text. Clicks reach the ItemActionListener
 * through position tags set on each bind. Content rows without a cover show defaultCover and ask
 * the listener for one through onCoverMissing, and a non-zero textColor recolors the title and
 * song-count texts.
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

public abstract class PhoneCoverListAdapter extends IndexedListAdapter {

	/**
	 * Play-all comes only from the top row and edit from top and content rows; onCoverMissing is
	 * called from getView whenever a content row is bound without a cover.
	 */
	public interface ItemActionListener {
		public void onPlayAllClick(int position);
		public void onEditClick(int position);
		public void onCoverMissing(int position);
	}

	public static class ViewHolder {
		public ListItemType type;
		public TextView title;
		public TextView subCount;
		public ImageView cover;
		public Button playAllButton;
		public Button editButton;
	}

	public Context context;
	public List<? extends AlbumItem3> items;
	/**
	 * Color resource id; 0, the default, leaves the layout's own text colors.
	 */
	public int textColor;
	public ItemActionListener listener;
	public Drawable defaultCover;

	public PhoneCoverListAdapter(Context context, List<? extends AlbumItem3> items) {
		this.context = context;
		this.items = items;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/**
	 * Supplies the bottom row's text from that item's count.
	 */
	public abstract String formatCount(int count);

	/**
	 * Empty by default; subclasses may override it.
	 */
	public void onItemClick3(int position) {
	}

	public void setItems(List<? extends AlbumItem3> items) {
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
	 * Disables INDEX and BOTTOM rows; TOP, CONTENT and any other type stay enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		AlbumItem3 item = items.get(position);
		if (item.type == ListItemType.TOP) return true;
		if (item.type == ListItemType.INDEX) return false;
		if (item.type == ListItemType.CONTENT) return true;
		if (item.type == ListItemType.BOTTOM) return false;
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumItem3 item = items.get(position);

		ViewHolder holder = null;
		// A recycled view fits only if it was inflated for the same row type; otherwise its holder
		// lacks the needed child views, so a new one is inflated.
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
				convertView = LayoutInflater.from(context).inflate(R.layout.phone_coverlist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.title = (TextView) convertView.findViewById(R.id.text_name);
				holder.cover = (ImageView) convertView.findViewById(R.id.img_cover);
				holder.subCount = (TextView) convertView.findViewById(R.id.text_sub_counts);
				holder.editButton = (Button) convertView.findViewById(R.id.btn_edit);
				// Content rows get only an edit button; the handler reads the row position from
				// the tag set on each bind.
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

		// Positions are re-tagged on every bind so a recycled row's buttons report the row now
		// shown.
		if (item.type == ListItemType.TOP) {
			holder.playAllButton.setTag(new Integer(position));
			holder.editButton.setTag(new Integer(position));
		} else if (item.type == ListItemType.INDEX) {
		} else if (item.type == ListItemType.CONTENT) {
			holder.editButton.setTag(new Integer(position));
		} else if (item.type == ListItemType.BOTTOM) {
		}

		if (item.type == ListItemType.TOP) {
		} else if (item.type == ListItemType.INDEX) {
			holder.title.setText(item.name);
		} else if (item.type == ListItemType.CONTENT) {
			holder.title.setText(item.name);
			// getCover can return null once the soft reference is cleared, so the default image
			// fills in and the listener is told on each such bind until a cover is set again.
			holder.cover.setImageDrawable(null != item.getCover() ? item.getCover() : defaultCover);
			if (item.getCover() == null && listener != null) {
				listener.onCoverMissing(position);
			}
			// Shows the song count followed by the songs unit string, for example 12 and that
			// suffix.
			holder.subCount.setText("" + item.songCount + context.getResources().getString(R.string.songs_unit));
		} else if (item.type == ListItemType.BOTTOM) {
			holder.title.setText(formatCount(item.count));
		}

		// textColor is resolved as a color state list on every bind. The null checks are needed
		// because top rows have no title and only content rows set subCount.
		if (textColor != 0) {
			android.content.res.ColorStateList colors = context.getResources().getColorStateList(textColor);
			if (holder.title != null) {
				holder.title.setTextColor(colors);
			}
			if (holder.subCount != null) {
				holder.subCount.setTextColor(colors);
			}
		}

		return convertView;
	}
}
