/*
 * Renders TrackListItem rows as a TOP row with play-all and edit buttons, INDEX headers, CONTENT
 * rows with a name, a title-and-artist line and a check icon, and a BOTTOM song count. Checked
 * state is read from each item's checked field rather than kept in the adapter, and CONTENT rows
 * get no click handlers here. getView reuses a recycled view only when its holder matches the row
 * kind, retags the TOP buttons with the position on every bind, and forwards their clicks to an
 * optional TrackActionListener.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public class TrackListAdapter3 extends IndexedListAdapter
{
	/**
	 * Only the TOP row's buttons raise these callbacks.
	 */
	public static interface TrackActionListener
	{
		void onPlayAllClick(int position);

		void onEditClick(int position);
	}

	/*
	 * holder pattern
	 */
	public static class TrackViewHolder
	{
		public ListItemType type;

		public View playAllButton;

		public View editButton;

		public TextView name;

		public TextView artist;

		public ImageView icon;

	}

	public Context context;

	public int textColorResId; // 文本颜色资源ID

	public TrackActionListener actionListener;

	// 项目数据
	public List<? extends TrackListItem> items;

	public TrackListAdapter3(Context context, List<? extends TrackListItem> items)
	{
		this.context = context;
		this.items = items;
	}

	public void setSelectedPosition(int pos)
	{
	}

	public void setTextColorResId(int textColorResId)
	{
		this.textColorResId = textColorResId;
	}

	public void setItems(List<? extends TrackListItem> items)
	{
		this.items = items;
		this.notifyDataSetChanged();
	}

	public void setActionListener(TrackActionListener listener)
	{
		this.actionListener = listener;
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
		return arg0;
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// 检查convertView对象

		TrackViewHolder holder = null;
		TrackListItem info = this.items.get(position);
		if (convertView != null)
		{
			holder = (TrackViewHolder)convertView.getTag();
			// A recycled view is dropped when it was built for a different row kind, because each
			// kind inflates a different layout with different child views.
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
				holder = new TrackViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				View v;
				// 查找控件
				holder.playAllButton = convertView.findViewById(R.id.btn_playall);
				v = holder.playAllButton;
				// The handler reads the position from the button's tag at click time; the tag is
				// written in the binding step below.
				v.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						int pos = ((Integer)v.getTag()).intValue();
						if (TrackListAdapter3.this.actionListener != null)
						{
							TrackListAdapter3.this.actionListener.onPlayAllClick(pos);
						}
					}
				});


				// 查找控件
				holder.editButton = convertView.findViewById(R.id.btn_edit);
				v = holder.editButton;
				v.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						int pos = ((Integer)v.getTag()).intValue();
						if (TrackListAdapter3.this.actionListener != null)
						{
							TrackListAdapter3.this.actionListener.onEditClick(pos);
						}
					}
				});

			}
			else if (info.type == ListItemType.INDEX)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new TrackViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				holder.name = (TextView)convertView.findViewById(R.id.text_name);

			}
			else if (info.type == ListItemType.CONTENT)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.commonbatcheditlist_item_view, null);
				holder = new TrackViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				holder.name = (TextView)convertView.findViewById(R.id.text_name);
				holder.artist = (TextView)convertView.findViewById(R.id.text_artist);
				holder.icon = (ImageView)convertView.findViewById(R.id.img_icon);

			}
			else if (info.type == ListItemType.BOTTOM)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new TrackViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				holder.name = (TextView)convertView.findViewById(R.id.text_name);
			}

		}
		else
		{
			holder = (TrackViewHolder)convertView.getTag();

		}

		// 更新数据

		if (info.type == ListItemType.TOP)
		{
			// Retagged on every bind, so a reused TOP view reports its current position.
			holder.playAllButton.setTag(new Integer(position));
			holder.editButton.setTag(new Integer(position));
		}
		else if (info.type == ListItemType.INDEX)
		{

		}
		else if (info.type == ListItemType.CONTENT)
		{

		}
		else if (info.type == ListItemType.BOTTOM)
		{

		}

		if (info.type != ListItemType.TOP)
		{
			if (info.type == ListItemType.INDEX)
			{
				holder.name.setText(info.name);
			}
			else if (info.type == ListItemType.CONTENT)
			{
				holder.name.setText(info.name);
				// Joins title, the middle_dot string and artist; for example, title "T" and artist
				// "A" give "T", the dot text, then "A". The line is always shown, and a null part
				// appears as the text "null" through string concatenation.
				holder.artist.setText(info.title + this.context.getResources().getString(R.string.middle_dot) + info.artist);

				// The icon is set in both directions because a recycled view keeps its previous
				// image.
				if (info.checked)
				{
					holder.icon.setImageResource(R.drawable.sbtn_checkbox_checked);
				}
				else
				{
					holder.icon.setImageResource(R.drawable.sbtn_checkbox_unchecked);
				}

			}
			else if (info.type == ListItemType.BOTTOM)
			{

				// Uses songCount, which only the TrackListItem(int) constructor sets.
				holder.name.setText(info.songCount + this.context.getResources().getString(R.string.songs_unit));
			}
		}

		// 读取文本颜色资源
		if (this.textColorResId != 0)
		{
			// The color list is looked up on every bind. A TOP row has null name and artist views,
			// so nothing in it is colored.
			android.content.res.ColorStateList colors = this.context.getResources().getColorStateList(this.textColorResId);
			if (holder.name != null) holder.name.setTextColor(colors);
			if (holder.artist != null) holder.artist.setTextColor(colors);
		}

		return convertView;

	}
}
