/*
 * Builds the rows of a sectioned track list from AllSearchTrackListItemInfo entries. Each entry is
 * one of four row types: a TOP header with play-all and edit buttons, an INDEX divider, a CONTENT
 * track row, or a BOTTOM footer. getView inflates one layout per type and keeps the row's child
 * views in a ViewHolder stored as the row's tag. A recycled row is reused only when its holder
 * type matches the item type. Button listeners are attached once per inflated row, read the row
 * position from the button tag that every bind rewrites, and forward it to the caller's
 * OnButtonClickListener. Subclasses supply the footer text through getBottomText.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;
import com.minelix.library.util.Time;

import java.util.List;

public abstract class AllSearchTrackListAdapter extends ComplexListAdapter
{
	private Context context;
	private List<? extends AllSearchTrackListItemInfo> list;
	/**
	 * Only stored by SetSelectedId and returned by GetSelectedId; getView does not read it.
	 */
	private int selectedid;   //选中项
	/**
	 * Zero keeps the text colors from the layouts; any other value is a color state list resource
	 * that getView applies to every row's name text.
	 */
	private int textcolorid; //文字颜色
	private Drawable mDrawableCover;
	private boolean mIsSearchResult = false;
	private String TAG = "AllSearchTrackListAdapter";
	public AllSearchTrackListAdapter(Context context, List<? extends AllSearchTrackListItemInfo> list)
	{
		this.context = context;
		this.list = list;
	}

	public void setDefaultCoverDrawable(Drawable drawable)
	{
		mDrawableCover = drawable;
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

	public void setSearchResult()
	{
		mIsSearchResult = true;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Keeps the given list reference rather than a copy, so later changes to that list show up on
	 * the next redraw; notifyDataSetChanged makes the list view bind its rows again.
	 */
	public void refresh(List<? extends AllSearchTrackListItemInfo> list)
	{
		this.list = list;

		this.notifyDataSetChanged();
	}

	/**
	 * Each callback receives the adapter position of the row whose button was pressed.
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

	static class ViewHolder
	{
		public TextView name;
		public TextView artistName;
		public TextView duration;
		public ImageView sourceImage;
		public View btnPlayAll;
		public View btnEdit;
		public ListItemType type;
	}

	/**
	 * TOP and CONTENT rows take clicks, INDEX dividers and the BOTTOM footer do not, and any other
	 * type counts as enabled.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		// 是否可点击
		AllSearchTrackListItemInfo info = list.get(position);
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

	/**
	 * Gives the footer text from the item's total field; getView calls it for every BOTTOM row it
	 * binds.
	 */
	public abstract String getBottomText(int total);

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		final AllSearchTrackListItemInfo info = list.get(position);

		// Each type inflates a different layout and fills different holder fields, so a mismatched
		// recycled row is dropped and inflated again; for example, a recycled INDEX row has no
		// btnEdit to tag.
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
				// Keeping the buttons non-focusable lets clicks on the rest of the row still reach
				// the list's item click handling.
				holder.btnPlayAll.setFocusable(false);
				// In off-car mode the play-all button is hidden, but its listener is still
				// attached.
				if (AppContext.getInstance().mInOffCarMode) {
					holder.btnPlayAll.setVisibility(View.GONE);
				}
				holder.btnPlayAll.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The tag is written in the bind step further down on every call, so this
						// reads the position of the latest bind, not the position at the time the
						// listener was created.
						int position = (Integer) v.getTag();
						if (mOnButtonClickListener != null)
						{
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setFocusable(false);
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
				convertView = LayoutInflater.from(context).inflate(R.layout.allsearch_tracklist_item_view, null);
				holder = new ViewHolder();
				
				convertView.setTag(holder);
				holder.type = info.type;

				holder.sourceImage = (ImageView) convertView.findViewById(R.id.img_src);
				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				holder.artistName = (TextView) convertView.findViewById(R.id.text_artist_name);
				holder.duration = (TextView) convertView.findViewById(R.id.text_duration);
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setFocusable(false);
				holder.btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						if (mOnButtonClickListener != null) {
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

		// Recycled rows move to new positions, so the button tags are rewritten on every bind, not
		// only when the row is inflated.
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
			
			// An id of zero or less leaves the image the view already shows.
			if (info.srcImagId > 0) {
				holder.sourceImage.setImageResource(info.srcImagId);
			}
			
			// The artist is joined to the album by the middle_dot string; a null albumName is
			// replaced by the noalbum string, so artist "A" with no album gives "A", the dot, then
			// noalbum.
			holder.artistName.setText(info.artistName + context.getResources().getString(R.string.middle_dot)
					+ (info.albumName == null ? context.getString(R.string.noalbum) : info.albumName));
			
			// Any nonzero duration is formatted by Time.durationToString.
			if(info.duration == 0)	//歌曲未获取到时长(默认为0),显示未知
			{
				holder.duration.setText(context.getString(R.string.unknown));
			}else{
				holder.duration.setText(Time.durationToString(info.duration));
			}
			
			
			// The album_image_page view's tag works both as an "already listening" flag and as the
			// carrier of the holder. The layout listener is therefore added only once per view,
			// and it always reaches the holder of the latest bind.
			final View parentView = convertView.findViewById(R.id.album_image_page);
			boolean listenerAdded = parentView.getTag() != null;
			parentView.setTag(holder);
			ViewTreeObserver vto = parentView.getViewTreeObserver();
			// 布局宽度变化时，按来源图标宽度限制歌名的最大宽度
			if (!listenerAdded)
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				int mOldWidth;
				@Override
				public void onGlobalLayout() {
					// The name's maximum width is the new width minus the icon_xmly intrinsic
					// width minus 5 px. For example, width 600 with a 40 px icon gives 555.
					// mOldWidth starts at 0, so the first layout with a nonzero width applies it,
					// and later passes act only when the width changes.
					int width = parentView.getRight()-parentView.getLeft();
					if(mOldWidth != width)
					{
						ViewHolder holder = (ViewHolder)parentView.getTag();
						int icon_width = context.getResources().getDrawable(R.drawable.icon_xmly).getIntrinsicWidth();
						holder.name.setMaxWidth(width-icon_width-5);
						mOldWidth = width;
					}
				}
			});
			
			
		} else if (info.type == ListItemType.BOTTOM)
		{
			holder.name.setText(getBottomText(info.total));
		}

		// TOP rows leave holder.name null, so they are skipped by the null check.
		if (textcolorid != 0)
		{
			ColorStateList colors = context.getResources().getColorStateList(textcolorid);
			if (holder.name != null)
				holder.name.setTextColor(colors);
		}
		return convertView;
	}
}
