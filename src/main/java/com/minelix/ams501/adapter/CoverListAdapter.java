/*
 * Builds the rows of a sectioned list of covered items from CoverListItemInfo entries. The rows
 * are TOP headers with play-all and edit buttons, INDEX dividers, CONTENT rows with a cover image
 * and an edit button, and a BOTTOM footer whose text subclasses give through getBottomText.
 * getView reuses a recycled row only when the type stored in its ViewHolder tag matches the item.
 * It rewrites button position tags on every bind, shows a default drawable when an item has no
 * cover, and reports that position through onCoverDrawableNull so the caller can provide one.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public abstract class CoverListAdapter extends ComplexListAdapter
{
	private Context context;
	private List<? extends CoverListItemInfo> list;
	/**
	 * Only stored by SetSelectedId and returned by GetSelectedId; getView does not read it.
	 */
	private int selectedid;   //选中项
	private int textcolorid; //文字颜色
	/**
	 * Shown in CONTENT rows whose item getCoverImage returns null; it stays null until
	 * setDefaultCoverDrawable is called.
	 */
	private Drawable mDrawableCover;

	public CoverListAdapter(Context context, List<? extends CoverListItemInfo> list)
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

	public void refresh(List<? extends CoverListItemInfo> list)
	{
		this.list = list;

		this.notifyDataSetChanged();
	}

	/**
	 * Callbacks receive the adapter position of the affected row.
	 */
	public static interface OnButtonClickListener
	{
		void onClickAdd(int position);

		void onClickPlayAll(int position);

		void onClickEdit(int position);
		
		void onCoverDrawableNull(int position);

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

	public void setDefaultCoverDrawable(Drawable defaultCoverDrawable)
	{
		this.mDrawableCover = defaultCoverDrawable;
	}
	
	static class ViewHolder
	{
		public TextView name;
		public ImageView coverImage;
		public Button btnAdd;
		public Button btnPlayAll;
		public Button btnEdit;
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
		CoverListItemInfo info = list.get(position);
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

	public abstract String getBottomText(int total);

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		final CoverListItemInfo info = list.get(position);

		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();

			// A recycled row with a different type has a different layout and holder fields, so it
			// is dropped and a new one is inflated.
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

				// The casts require the btn_playall and btn_edit views in these layouts to be
				// Buttons; otherwise inflating the row throws ClassCastException.
				holder.btnPlayAll = (Button) convertView.findViewById(R.id.btn_playall);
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
				holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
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
				convertView = LayoutInflater.from(context).inflate(R.layout.coverlist_item_view2, null);
				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.type = info.type;

				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
				holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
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

		// Recycled rows change position, so the tags of both header buttons and the content edit
		// button are rewritten on every bind.
		if (info.type == ListItemType.TOP)
		{
			holder.btnPlayAll.setTag(new Integer(position));
			holder.btnEdit.setTag(new Integer(position));
		} else if (info.type == ListItemType.INDEX)
		{
		} else if (info.type == ListItemType.CONTENT)
		{
			holder.btnEdit.setTag(new Integer(position));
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

			// The drawable is set in both branches, so a recycled row never keeps the previous
			// item's cover.
			if (info.getCoverImage() != null)
				holder.coverImage.setImageDrawable(info.getCoverImage());
			else
				holder.coverImage.setImageDrawable(mDrawableCover);
			
				// Fires on every bind of a row with no cover yet, so the same position can be
				// reported many times as rows scroll back into view.
				if (info.getCoverImage() == null && mOnButtonClickListener != null)
					mOnButtonClickListener.onCoverDrawableNull(position);				
		} else if (info.type == ListItemType.BOTTOM)
		{
			// The footer text comes from the subclass, based on the item's total.
			holder.name.setText(getBottomText(info.total));
		}

		// Header rows have no name view, so they are skipped by the null check.
		if (textcolorid != 0)
		{
			if (holder.name != null)
				holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		}
		return convertView;
	}
}
