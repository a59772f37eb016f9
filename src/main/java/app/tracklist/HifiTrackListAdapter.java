/*
 * Abstract adapter that renders HifiTrackItem rows. A TOP row has play-all and edit buttons, INDEX
 * rows are headers, CONTENT rows show cover, name, artist, duration and an edit button, and the
 * BOTTOM row's text comes from the subclass's getTotalText. getView reuses a recycled view only
 * for the same row kind, rewrites each button's position tag on every bind, and forwards clicks to
 * an optional HifiActionListener. When a CONTENT item has no cover, the default cover is shown and
 * the listener is told through onCoverMissing. A nonzero textColorResId is applied to the text
 * views on every bind.
 */
package app.tracklist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.TimeUtils;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.dms500.AppContext;

import java.util.List;

public abstract class HifiTrackListAdapter extends IndexedListAdapter
{
	public static interface HifiActionListener
	{
		void onPlayAllClick(int position);

		void onEditClick(int position);

		/**
		 * Called during binding, not on a click, each time a CONTENT row without a cover is shown,
		 * so the same position can be reported again as rows scroll back into view.
		 */
		void onCoverMissing(int position);

	}

	/*
	 * holder pattern
	 */
	public static class HifiViewHolder
	{
		public ListItemType type;

		public View playAllButton;

		public View editButton;

		public TextView name;

		public ImageView cover;

		public TextView artist;

		public TextView duration;

	}

	/**
	 * Supplies the BOTTOM row's label from the item's total.
	 */
	public abstract String getTotalText(int total);

	public Context context;

	/**
	 * Shown in place of a missing cover; it stays null until setDefaultCover is called.
	 */
	public Drawable defaultCover;

	/**
	 * Zero means no color override; any other value is read as a ColorStateList resource on each
	 * bind.
	 */
	public int textColorResId; // 文本颜色资源ID

	public HifiActionListener actionListener;

	// 项目数据
	public List<? extends HifiTrackItem> items;

	public HifiTrackListAdapter(Context context, List<? extends HifiTrackItem> items)
	{
		this.context = context;
		this.items = items;
	}

	public void setDefaultCover(Drawable defaultCover)
	{
		this.defaultCover = defaultCover;
	}

	public void setTextColorResId(int textColorResId)
	{
		this.textColorResId = textColorResId;
	}

	public void setItems(List<? extends HifiTrackItem> items)
	{
		this.items = items;
		this.notifyDataSetChanged();
	}

	public void setActionListener(HifiActionListener listener)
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
		HifiViewHolder holder = null;
		HifiTrackItem info = this.items.get(position);
		if (convertView != null)
		{
			holder = (HifiViewHolder)convertView.getTag();
			// Recycled views are reused only when the holder's row kind matches, since TOP, INDEX,
			// CONTENT and BOTTOM inflate different layouts.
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
				holder = new HifiViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				View v;
				// 查找控件
				holder.playAllButton = convertView.findViewById(R.id.btn_playall);
				// Not focusable, so the button does not take focus away from the list row that
				// contains it.
				holder.playAllButton.setFocusable(false);
				v = holder.playAllButton;
				v.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						int pos = ((Integer)v.getTag()).intValue();
						if (HifiTrackListAdapter.this.actionListener != null)
						{
							HifiTrackListAdapter.this.actionListener.onPlayAllClick(pos);
						}
					}
				});

				// Checked only when the TOP view is inflated, so a recycled TOP view keeps the
				// visibility it got at that time. INVISIBLE hides the button but keeps its space
				// in the layout.
				if(AppContext.getInstance().mInOffCarMode)
				{
					holder.playAllButton.setVisibility(View.INVISIBLE);
				}

				// 查找控件
				holder.editButton = convertView.findViewById(R.id.btn_edit);
				holder.editButton.setFocusable(false);
				v = holder.editButton;
				v.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						int pos = ((Integer)v.getTag()).intValue();
						if (HifiTrackListAdapter.this.actionListener != null)
						{
							HifiTrackListAdapter.this.actionListener.onEditClick(pos);
						}
					}
				});

			}
			else if (info.type == ListItemType.INDEX)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new HifiViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				holder.name = (TextView)convertView.findViewById(R.id.text_name);

			}
			else if (info.type == ListItemType.CONTENT)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.hifi_tracklist_item_view, null);
				holder = new HifiViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				View v = convertView.findViewById(R.id.album_image_page);
				holder.cover = (ImageView)convertView.findViewById(R.id.img_cover);
				holder.name = (TextView)convertView.findViewById(R.id.text_name);
				holder.artist = (TextView)convertView.findViewById(R.id.text_artist_name);
				holder.duration = (TextView)convertView.findViewById(R.id.text_duration);
				holder.editButton = convertView.findViewById(R.id.btn_edit);
				holder.editButton.setFocusable(false);
				v = holder.editButton;
				// The CONTENT row's edit button raises onEditClick with its own row position, the
				// same callback the TOP row's edit button uses.
				v.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						int pos = ((Integer)v.getTag()).intValue();
						if (HifiTrackListAdapter.this.actionListener != null)
						{
							HifiTrackListAdapter.this.actionListener.onEditClick(pos);
						}
					}
				});
			}
			else if (info.type == ListItemType.BOTTOM)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new HifiViewHolder();
				holder.type = info.type;
				convertView.setTag(holder);
				// 查找控件
				holder.name = (TextView)convertView.findViewById(R.id.text_name);
			}

		}
		else
		{
			holder = (HifiViewHolder)convertView.getTag();

		}

		// 更新数据

		if (info.type == ListItemType.TOP)
		{
			// Positions are retagged on each bind, so the handlers attached at inflation report
			// the row currently shown.
			holder.playAllButton.setTag(new Integer(position));
			holder.editButton.setTag(new Integer(position));
		}
		else if (info.type == ListItemType.INDEX)
		{

		}
		else if (info.type == ListItemType.CONTENT)
		{
			holder.editButton.setTag(new Integer(position));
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
				// A null cover falls back to defaultCover, which is itself null if setDefaultCover
				// was never called.
				holder.cover.setImageDrawable(info.getCover() != null ? info.getCover() : this.defaultCover);
				if (info.getCover() == null)
				{
					if(this.actionListener != null)
					{
						this.actionListener.onCoverMissing(position);
					}
				}

				holder.artist.setText(info.artist);
				holder.duration.setText(TimeUtils.formatDuration(info.durationMs));
			}
			else if (info.type == ListItemType.BOTTOM)
			{

				// The BOTTOM row uses the item's total field, set by the HifiTrackItem(int)
				// constructor, and the subclass turns it into text.
				AppLog.log("HifiTrackListAdapter", "info.total = " + info.total);
				holder.name.setText(getTotalText(info.total));

			}
		}

		// 读取文本颜色资源
		if (this.textColorResId != 0)
		{
			// The color list is looked up on every bind. Holder fields not created for a row kind
			// stay null and are skipped, so a TOP row gets no color change.
			ColorStateList colors = this.context.getResources().getColorStateList(this.textColorResId);
			if (holder.name != null)
			{
				holder.name.setTextColor(colors);
			}
			if (holder.artist != null)
			{
				holder.artist.setTextColor(colors);
			}
			if (holder.duration != null)
			{
				holder.duration.setTextColor(colors);
			}
		}

		return convertView;

	}
}
