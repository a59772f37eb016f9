/*
 * Backs a batch-selection list whose rows are top, index, content or bottom entries, each with its
 * own layout. Check state lives in checkedStates, keyed by row position. Checkbox clicks,
 * selectAll and clearSelection write it, and getView, countChecked, isAllChecked and
 * getCheckedItems read it. Buttons and checkboxes carry their row position as a tag, so handlers
 * created once per inflated view report the row they currently show to the ItemActionListener.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.fileops.FileItem;
import com.minelix.ams501.util.AppLog;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatchEditListAdapter2 extends IndexedListAdapter {

	/**
	 * Callbacks for the top row's play-all and edit buttons and for checkbox clicks on content
	 * rows; each receives the row position.
	 */
	public interface ItemActionListener {
		public void onPlayAllClick(int position);
		public void onEditClick(int position);
		public void onCheckChanged(int position);
	}

	/**
	 * Cached child views of one inflated row; type records which layout it came from, so getView
	 * can tell whether a recycled view fits.
	 */
	public static class ViewHolder {
		public ListItemType type;
		public TextView title;
		public TextView infoText;
		public TextView artistText;
		public ImageView cover;
		public CheckBox checkBox;
		public Button playAllButton;
		public Button editButton;
	}

	public Context context;
	public List<? extends PhoneListItem> items;

	public String logTag;

	/**
	 * Row position to checked flag; a missing key counts as unchecked, and false entries are kept
	 * rather than removed.
	 */
	public Map<Integer, Boolean> checkedStates;
	public ItemActionListener listener;

	public BatchEditListAdapter2(Context context, List<? extends PhoneListItem> items) {
		logTag = "PhoneBatchEditListAdapter";
		this.context = context;
		this.items = items;
		checkedStates = new HashMap<Integer, Boolean>();
	}

	/**
	 * Counts only CONTENT rows, the only ones with a checkbox, giving the target number for
	 * isAllChecked.
	 */
	public final int countContents() {
		int count = 0;
		for (PhoneListItem item : items) {
			if (item.type == ListItemType.CONTENT) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts true values only; clearSelection leaves false entries behind, so the map size is not
	 * the checked count.
	 */
	public int countChecked() {
		int count = 0;
		Set key = checkedStates.entrySet();
		Iterator it = key.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if ((Boolean) entry.getValue()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds one FileItem per true entry, in HashMap iteration order rather than row order. A
	 * sortOrder of 0 gives type 0 and any other value gives type 1, with subtitle and name passed
	 * through.
	 */
	public ArrayList<FileItem> getCheckedItems() {
		ArrayList<FileItem> checkedItems = new ArrayList<FileItem>();
		Set key = checkedStates.entrySet();
		Iterator it = key.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Integer index = (Integer) entry.getKey();
			if ((Boolean) entry.getValue()) {
				int type = items.get(index.intValue()).sortOrder == 0 ? 0 : 1;
				checkedItems.add(new FileItem(type, items.get(index.intValue()).subtitle,
						items.get(index.intValue()).name));
			}
		}
		return checkedItems;
	}

	/**
	 * Example: with 5 content rows and 5 true entries it returns true; with an empty list both
	 * counts are 0, so it is also true.
	 */
	public boolean isAllChecked() {
		return countContents() == countChecked();
	}

	public void setItems(List<? extends PhoneListItem> items) {
		this.items = items;
		notifyDataSetChanged();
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
		PhoneListItem item = items.get(position);

		ViewHolder holder = null;
		// A recycled view is reused only when its holder's type matches this row; otherwise a
		// fresh layout is inflated, since each type has different child views.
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
				// Attached once per inflated view, the handler reads the position from the
				// button's tag, which is reset on every bind below.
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
				convertView = LayoutInflater.from(context).inflate(R.layout.batcheditlist_item_view,
						null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_item);
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						// The flag is flipped before the listener runs, so onCheckChanged already
						// sees the new state in checkedStates.
						toggleChecked((Integer) v.getTag());
						// the listener gets the position of the row currently shown
						if (listener != null) {
							AppLog.log(logTag, "set OnChecked");
							listener.onCheckChanged((Integer) v.getTag());			
						}
					}
				});
				holder.infoText = (TextView) convertView.findViewById(R.id.batch_info_tv);
				holder.artistText = (TextView) convertView.findViewById(R.id.batch_info_artist_tv);
				holder.cover = (ImageView) convertView.findViewById(R.id.img_cover);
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

		// Runs on every bind, fresh or recycled, so taps report this row and not the one the view
		// showed before.
		if (item.type == ListItemType.TOP) {
			holder.playAllButton.setTag(new Integer(position));
			holder.editButton.setTag(new Integer(position));
		} else if (item.type == ListItemType.INDEX) {
		} else if (item.type == ListItemType.CONTENT) {
			holder.checkBox.setTag(new Integer(position));
		} else if (item.type == ListItemType.BOTTOM) {
		}

		if (item.type == ListItemType.TOP) {
		} else if (item.type == ListItemType.INDEX) {
			holder.title.setText(item.name);
		} else if (item.type == ListItemType.CONTENT) {
			// With a non-null path, the second line shows path, a middle dot, then coverPath;
			// otherwise that line is hidden and only the name shows.
			if (item.path != null) {
				holder.artistText.setVisibility(View.VISIBLE);
				holder.artistText.setText(item.path +context.getResources().getString(R.string.middle_dot)
						+ item.coverPath);
				holder.infoText.setText(item.name);
			} else {
				holder.infoText.setText(item.name);
				holder.artistText.setVisibility(View.GONE);
			}
			// songCount is passed here as a drawable resource id.
			holder.cover.setImageResource(item.songCount);
			// The checkbox is set both ways because a recycled view keeps its previous checked
			// state.
			if (checkedStates.containsKey(position) && checkedStates.get(position)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
		} else if (item.type == ListItemType.BOTTOM) {
			holder.title.setText(item.bottomCount +context.getResources().getString(R.string.songs_unit));
		}
		return convertView;
	}

	/**
	 * Marks every CONTENT position true by counting positions through the list; other entries are
	 * left as they are.
	 */
	public void selectAll() {
		int index = 0;
		for (PhoneListItem item : items) {
			if (item.type == ListItemType.CONTENT) {
				checkedStates.put(index, true);
			}
			index++;
		}
	}

	/**
	 * Empties the map, then writes false for each CONTENT position, so countChecked becomes 0
	 * while every content row still has an entry.
	 */
	public void clearSelection() {
		checkedStates.clear();
		int index = 0;
		for (PhoneListItem item : items) {
			if (item.type == ListItemType.CONTENT) {
				checkedStates.put(index, false);
			}
			index++;
		}
	}
	
	/**
	 * INDEX and BOTTOM rows are disabled; TOP, CONTENT and any other type stay enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		PhoneListItem item = items.get(position);
		if (item.type == ListItemType.TOP)
			return true;
		if (item.type == ListItemType.INDEX)
			return false;
		if (item.type == ListItemType.CONTENT)
			return true;
		if (item.type == ListItemType.BOTTOM)
			return false;
		return true;
	}
	
	public void setListener(ItemActionListener listener) {

		this.listener = listener;
	}
	
	/**
	 * An absent position becomes true; an existing one is inverted.
	 */
	public void toggleChecked(int position) {
		if (checkedStates.containsKey(position)) {
			boolean checked = checkedStates.get(position);
			checkedStates.put(position, !checked);
		} else {
			checkedStates.put(position, true);
		}
	}

}
