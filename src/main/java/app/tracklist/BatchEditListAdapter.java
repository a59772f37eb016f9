/*
 * Adapts a list of TrackListItem2 rows into a batch-selection list with four row kinds: a TOP row
 * with play-all and edit buttons, INDEX section headers, CONTENT rows with a checkbox, and a
 * BOTTOM row with a song count. Selection lives in checkedStates, a map from list position to a
 * checked flag. toggleChecked, selectAll and deselectAll change it, and getView, countChecked,
 * isAllChecked and the getChecked methods read it. Button and checkbox clicks go to an optional
 * BatchEditListener with the row position read from the view's tag, which getView rewrites on
 * every bind.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.fileops.FileItem;
import com.minelix.ams501.util.AppLog;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 批量编辑列表
 */
public class BatchEditListAdapter extends IndexedListAdapter
{
	/**
	 * Row-action callbacks; each receives the list position of the row whose control was clicked.
	 */
	public static interface BatchEditListener
	{
		void onPlayAllClick(int position);

		void onEditClick(int position);

		/**
		 * Called after the checkbox click has already toggled checkedStates, so the listener sees
		 * the new state.
		 */
		void onCheckChanged(int position);
	}

	/*
	 * holder pattern
	 */
	public static class BatchEditViewHolder
	{
		/**
		 * Row kind the views were inflated for; getView compares it with the item's type before
		 * reusing a recycled view.
		 */
		public ListItemType type;

		public Button playAllButton;

		public Button editButton;

		public TextView title;

		public TextView name;

		public TextView artist;

		public CheckBox checkBox;
	}

	public String logTag = "PhoneBatchEditListAdapter";

	public Context context;

	public BatchEditListener actionListener;

	/**
	 * Keyed by list position, not by item, so an entry describes whatever item sits at that
	 * position in the current list; a missing key counts as unchecked.
	 */
	public Map<Integer, Boolean> checkedStates;

	public List<? extends TrackListItem2> items;

	public int textColorResId;

	public BatchEditListAdapter(Context context, List<? extends TrackListItem2> items)
	{
		this.context = context;
		this.items = items;
		this.checkedStates = new HashMap<Integer, Boolean>();
	}

	public void setTextColorResId(int textColorResId)
	{
		this.textColorResId = textColorResId;
	}

	/**
	 * Counts only CONTENT rows, the only rows that carry a checkbox; TOP, INDEX and BOTTOM rows
	 * are skipped.
	 */
	public final int countContentItems()
	{
		int total = 0;
		for (TrackListItem2 item : items)
		{
			if (item.type == ListItemType.CONTENT)
			{
				total++;
			}
		}
		return total;
	}

	/**
	 * Counts only entries whose value is true; false entries left by deselectAll or by a second
	 * toggle are ignored.
	 */
	public int countChecked()
	{
		int total = 0;
		for (Map.Entry<Integer, Boolean> item : this.checkedStates.entrySet())
		{
			if (item.getValue().booleanValue())
			{
				total++;
			}
		}
		return total;
	}

	/**
	 * 获取选中项目
	 */
	public ArrayList<TrackListItem2> getCheckedItems()
	{
		// Iterates the HashMap, so the result follows the map's iteration order, which is not
		// guaranteed to match list order.
		ArrayList<TrackListItem2> checked = new ArrayList<TrackListItem2>();
		for (Map.Entry<Integer, Boolean> item : this.checkedStates.entrySet())
		{
			Integer pos = item.getKey();
			if (item.getValue().booleanValue())
			{
				// 如果为真
				checked.add(items.get(pos));
			}
		}
		return checked;
	}

	/**
	 * 获取选中的项目对应的歌曲列表
	 */
	public ArrayList<FileItem> getCheckedSongInfos()
	{
		// 获取列表
		ArrayList<FileItem> checked = new ArrayList<FileItem>();

		// 遍历
		for (Map.Entry<Integer, Boolean> item : this.checkedStates.entrySet())
		{
			Integer pos = item.getKey();
			// Each checked position becomes a FileItem built from the item's footer and name, with
			// a fixed first argument of 2; as in getCheckedItems, the order follows the map's
			// iteration.
			if (item.getValue().booleanValue())
			{
				// 如果为真
				checked.add(new FileItem(2, items.get(pos).footer, items.get(pos).name));
			}
		}

		return checked;
	}

	@Override
	public int getCount()
	{
		return this.items.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return this.items.get(arg0);
	}

	@Override
	public long getItemId(int arg0)
	{
		// The position doubles as the row id.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// 检查convertView对象
		BatchEditViewHolder holder = null;
		// A recycled view is reused only when its holder was built for the same row kind;
		// otherwise it is dropped and a fresh layout is inflated, because each kind has different
		// child views.
		TrackListItem2 info = this.items.get(position);
		if (convertView != null)
		{
			holder = (BatchEditViewHolder)convertView.getTag();
			if (info.type != holder.type)
			{
				convertView = null;
			}
		}
		if (convertView == null)
		{

			// 根据类型创建视图
			if (info.type == ListItemType.TOP)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);

				holder = new BatchEditViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				View v = null;

				// 查找控件
				holder.playAllButton = (Button)convertView.findViewById(R.id.btn_playall);

				v = holder.playAllButton;
				// Listeners are attached once per inflated view and read the position from the
				// button's tag at click time, so a recycled row reports the position of the item
				// it currently shows.
				v.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						int pos = ((Integer)v.getTag()).intValue();
						if (BatchEditListAdapter.this.actionListener != null)
						{
							BatchEditListAdapter.this.actionListener.onPlayAllClick(pos);
						}

					}
				});

				// 查找控件
				holder.editButton = (Button)convertView.findViewById(R.id.btn_edit);

				v = holder.editButton;
				v.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						int pos = ((Integer)v.getTag()).intValue();
						if (BatchEditListAdapter.this.actionListener != null)
						{
							BatchEditListAdapter.this.actionListener.onEditClick(pos);
						}

					}
				});

			}
			else if (info.type == ListItemType.INDEX)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new BatchEditViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				holder.title = (TextView)convertView.findViewById(R.id.text_name);
			}
			else if (info.type == ListItemType.CONTENT)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.batcheditlist_item_view, null);
				holder = new BatchEditViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox_item);
				holder.name = (TextView)convertView.findViewById(R.id.batch_info_tv);
				holder.artist = (TextView)convertView.findViewById(R.id.batch_info_artist_tv);
				holder.checkBox.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Toggles the shared map before notifying the listener, and the map
						// changes even when no listener is set.
						int pos = (Integer)v.getTag();
						BatchEditListAdapter.this.toggleChecked(pos);
						if (BatchEditListAdapter.this.actionListener != null)
						{
							AppLog.log(BatchEditListAdapter.this.logTag, "set OnChecked");

							BatchEditListAdapter.this.actionListener.onCheckChanged(pos);
						}

					}
				});
			}
			else if (info.type == ListItemType.BOTTOM)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new BatchEditViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				holder.title = (TextView)convertView.findViewById(R.id.text_name);
			}

		}
		else
		{
			holder = (BatchEditViewHolder)convertView.getTag();

		}

		// 更新数据

		if (info.type == ListItemType.TOP)
		{
			// Tags are rewritten on every bind, including reuse, so the click handlers above never
			// report a stale position.
			holder.playAllButton.setTag(new Integer(position));
			holder.editButton.setTag(new Integer(position));
		}
		else if (info.type == ListItemType.INDEX)
		{

		}
		else if (info.type == ListItemType.CONTENT)
		{
			holder.checkBox.setTag(new Integer(position));
		}
		else if (info.type == ListItemType.BOTTOM)
		{

		}

		if (info.type != ListItemType.TOP)
		{
			if (info.type == ListItemType.INDEX)
			{
				holder.title.setText(info.name);
			}
			else if (info.type == ListItemType.CONTENT)
			{
				holder.name.setText(info.name);

				// With a subtitle, the second line reads subtitle, then the middle_dot string,
				// then detail; for example, subtitle "A" and detail "B" give "A", the dot text,
				// then "B". Without a subtitle the line is hidden.
				if (info.subtitle != null)
				{
					holder.artist.setVisibility(View.VISIBLE);
					holder.artist.setText(info.subtitle + this.context.getResources().getString(R.string.middle_dot) + info.detail);
				}
				else
				{
					holder.artist.setVisibility(View.GONE);
				}

				// The checkbox is set explicitly in both directions because a recycled view may
				// still show the previous row's state.
				if (this.checkedStates.containsKey(position) && this.checkedStates.get(position))
				{
					holder.checkBox.setChecked(true);
				}
				else
				{
					holder.checkBox.setChecked(false);
				}
			}
			else if (info.type == ListItemType.BOTTOM)
			{
				// The BOTTOM row shows the item's index field followed by the songs_unit string;
				// for example, index 12 gives "12" and then that unit text.
				holder.title.setText(info.index + this.context.getResources().getString(R.string.songs_unit));
			}
		}

		return convertView;
	}

	/* **********************************************************
	 * 判断是否全选checkbox
	 ************************************************************/
	public boolean isAllChecked()
	{
		// True when the number of true entries equals the number of CONTENT rows. An empty list,
		// or one with no CONTENT rows and no checks, gives 0 == 0 and so true. With 3 CONTENT rows
		// and 2 checked, 3 != 2 gives false.
		return (countContentItems() == countChecked());
	}

	/* **********************************************************
	 * 设定项目
	 ************************************************************/
	public void setItems(List<? extends TrackListItem2> items)
	{
		// Replaces the list and redraws it. checkedStates is left as is, so its entries now apply
		// to the new items at the same positions.
		this.items = items;
		AppLog.log(this.logTag, "refresh now !!,list size = " + items.size());
		this.notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position)
	{
		// 判断是否启用
		ListItemType type = this.items.get(position).type;
		// TOP and CONTENT rows are clickable; INDEX headers and the BOTTOM row are not, and any
		// other type defaults to clickable.
		if (type == ListItemType.TOP)
		{
			return true;
		}
		else if (type == ListItemType.INDEX)
		{
			return false;
		}
		else if (type == ListItemType.CONTENT)
		{
			return true;
		}
		else if (type == ListItemType.BOTTOM)
		{
			return false;
		}

		return true;
	}

	/* **********************************************************
	 * 选中所有项
	 ************************************************************/
	public void selectAll()
	{
		// pos counts every row, so the keys match the absolute positions that getView and
		// toggleChecked use, and only CONTENT rows get an entry. For example, [TOP, INDEX,
		// CONTENT, CONTENT, BOTTOM] marks keys 2 and 3. Nothing is redrawn here, so visible
		// checkboxes change only once the adapter is refreshed.
		int pos = 0;
		for (TrackListItem2 item : items)
		{
			if (item.type == ListItemType.CONTENT)
			{
				this.checkedStates.put(pos, Boolean.TRUE);
			}
			pos++;
		}

	}

	/* **********************************************************
	 * 取消选中所有项
	 ************************************************************/
	public void deselectAll()
	{
		// Writes explicit false entries rather than removing keys; countChecked and getView treat
		// these the same as absent keys. Like selectAll, it does not redraw.
		int pos = 0;
		for (TrackListItem2 item : items)
		{
			if (item.type == ListItemType.CONTENT)
			{
				this.checkedStates.put(pos, Boolean.FALSE);
			}
			pos++;
		}
	}

	/* **********************************************************
	 * 设定事件监听器
	 ************************************************************/
	public void setActionListener(BatchEditListener actionListener)
	{
		this.actionListener = actionListener;
	}

	/* **********************************************************
	 * 切换选中项
	 ************************************************************/
	public void toggleChecked(int pos)
	{

		// A position not yet in the map counts as unchecked, so its first toggle stores true;
		// otherwise the stored flag is inverted.
		if (this.checkedStates.containsKey(pos))
		{
			// 如果key存在
			boolean checked = this.checkedStates.get(pos).booleanValue();
			this.checkedStates.put(pos, !checked);
		}
		else
		{
			// 创建key并设置为true
			this.checkedStates.put(pos, Boolean.TRUE);
		}
	}
}
