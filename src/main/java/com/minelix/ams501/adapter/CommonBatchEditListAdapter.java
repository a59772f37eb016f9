/*
 * Builds the rows of a sectioned track list for batch editing from CommonBatchEditListItemInfo
 * entries. The rows are TOP headers with play-all and edit buttons, INDEX dividers, CONTENT rows
 * showing a checkbox image for each track, and a BOTTOM song count. getView keeps the child views
 * of an inflated row in a ViewHolder stored as the row's tag, and reuses a recycled row only when
 * its holder type matches the item type. Only the header buttons get listeners; they read the
 * position from their tags and forward it to the OnButtonClickListener. refresh swaps in a new
 * list and asks the list view to bind its rows again.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class CommonBatchEditListAdapter extends ComplexListAdapter
{
	private Context context;
	private List<? extends CommonBatchEditListItemInfo> list;
	/**
	 * Only stored by SetSelectedId and returned by GetSelectedId; getView does not read it.
	 */
	private int selectedid;   //选中项
	/**
	 * Zero keeps the layout colors; any other value is a color state list resource that getView
	 * applies to the name text.
	 */
	private int textcolorid; //文字颜色
	public CommonBatchEditListAdapter(Context context, List<? extends CommonBatchEditListItemInfo> list)
	{
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Keeps the given list reference, not a copy, then makes the list view bind its rows again.
	 */
	public void refresh(List<? extends CommonBatchEditListItemInfo> list)
	{
		this.list = list;

		this.notifyDataSetChanged();
	}

	/**
	 * Callbacks receive the adapter position of the row whose button was pressed.
	 */
	public static interface OnButtonClickListener
	{
		void onClickAdd(int position);

		void onClickPlayAll(int position);

		void onClickEdit(int position);
		
	}

	// UI 点击接口
	OnButtonClickListener mOnButtonClickListener;

	// 按钮点击接口回调
	public void setOnButtonClickListener(OnButtonClickListener li)
	{
		mOnButtonClickListener = li;
	}

	/**
	 * 设置选中
	 */
	public void SetSelectedId(int id)
	{
		selectedid = id;
	}

	/**
	 * 返回当前选中项
	 */
	public int GetSelectedId()
	{
		return selectedid;
	}

	/*
	 * 设置文本区域颜色标识值
	 */
	public void SetTextColor(int colorid)
	{
		textcolorid = colorid;
	}

	static class ViewHolder
	{
		public TextView name;
		public TextView artist;
		public ImageView icon;
		public View btnAdd;
		public View btnPlayAll;
		public View btnEdit;
		public ListItemType type;
	}

	/**
	 * TOP and CONTENT rows take clicks, INDEX and BOTTOM rows do not, and any other type counts as
	 * enabled.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		// 是否可点击
		CommonBatchEditListItemInfo info = list.get(position);
		if (info.type == ListItemType.TOP)
			return true;
		if (info.type == ListItemType.INDEX)
			return false;
		if (info.type == ListItemType.CONTENT)
			return true;
		if (info.type == ListItemType.BOTTOM)
			return false;
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		final CommonBatchEditListItemInfo info = list.get(position);

		// A recycled row with a different type has a different layout and holder fields, so it is
		// dropped and a new one is inflated.
		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();

			if (info.type != holder.type)
				convertView = null;
		}

		if (convertView == null)
		{
			if (info.type == ListItemType.TOP)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.type = info.type;

				holder.btnPlayAll = convertView.findViewById(R.id.btn_playall);
				holder.btnPlayAll.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Reads the position that the latest bind stored in the tag.
						int position = (Integer) v.getTag();
						if (mOnButtonClickListener != null)
						{
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer) v.getTag();
						if (mOnButtonClickListener != null)
						{
							mOnButtonClickListener.onClickEdit(position);
						}
					}
				});
			} else if (info.type == ListItemType.INDEX)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.type = info.type;

				holder.name = (TextView) convertView.findViewById(R.id.text_name);
			} else if (info.type == ListItemType.CONTENT)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.commonbatcheditlist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;

				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				
				holder.artist = (TextView) convertView.findViewById(R.id.text_artist);
				holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
			} else if (info.type == ListItemType.BOTTOM)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.type = info.type;

				holder.name = (TextView) convertView.findViewById(R.id.text_name);
			}
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Only the header buttons carry position tags, and they are rewritten on every bind
		// because recycled rows change position.
		if (info.type == ListItemType.TOP)
		{
			holder.btnPlayAll.setTag(new Integer(position));
			holder.btnEdit.setTag(new Integer(position));
		} else if (info.type == ListItemType.INDEX)
		{
		} else if (info.type == ListItemType.CONTENT)
		{
		} else if (info.type == ListItemType.BOTTOM)
		{
		}

		if (info.type == ListItemType.TOP)
		{
		} else if (info.type == ListItemType.INDEX)
		{
			holder.name.setText(info.name);
		} else if (info.type == ListItemType.CONTENT)
		{
			holder.name.setText(info.name);
			
			// Artist and album are joined by the middle_dot string, so artist "A" and album "B"
			// give "A", the dot, then "B".
			holder.artist.setText(info.artist + context.getResources().getString(R.string.middle_dot) + info.album);

			// The image is set on every bind from isChecked, so a recycled row never keeps the
			// previous item's check state.
			if (info.isChecked)
			{
			    holder.icon.setImageResource(R.drawable.sbtn_checkbox_checked);
			}else
			{
			    holder.icon.setImageResource(R.drawable.sbtn_checkbox_unchecked);
			}
		} else if (info.type == ListItemType.BOTTOM)
		{
		      // For example, total 25 shows "25" followed by the songs_unit string.
		      holder.name.setText(info.total + context.getResources().getString(R.string.songs_unit));
		}

		// Header rows have no name view, so they are skipped.
		if (textcolorid != 0)
		{
			if (holder.name != null)
				holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		}
		return convertView;
	}
}
