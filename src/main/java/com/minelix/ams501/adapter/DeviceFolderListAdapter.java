/*
 * Base adapter for a sectioned device folder listing. getView inflates one layout per row type
 * (TOP header, INDEX heading, CONTENT folder, BOTTOM footer) and discards recycled views built for
 * a different type. CONTENT rows show a name, optionally followed by a smaller grey artist line,
 * plus an icon from imageResId and an edit button; the subclass supplies the footer text through
 * getBottomText. Button clicks reach an optional OnButtonClickListener with the position stored in
 * the button's tag during each bind.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.AppLog;

import java.util.List;

public abstract class DeviceFolderListAdapter extends ComplexListAdapter
{
	public interface OnButtonClickListener
	{
		public void onClickPlayAll(int position);
		
		public void onClickAdd(int position);
		
		public void onClickEdit(int position);
	}
	
	OnButtonClickListener mOnButtonClickListener;

	private Context context;
	private List<? extends DeviceFolderListItemInfo> list;
	private int textcolorid;
	private int selectedid;
	
	public DeviceFolderListAdapter(Context context, List<? extends DeviceFolderListItemInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void refresh(List<? extends DeviceFolderListItemInfo> list)
	{
		this.list = list;
		notifyDataSetChanged();
	}
	
	public void setOnButtonClickListener(OnButtonClickListener listener)
	{
		mOnButtonClickListener = listener;
	}
	public void SetSelectedId(int selectid){
		this.selectedid=selectid;
	}
	public int GetSelectedId(){
		return this.selectedid;
	}
	public void SetTextColor(int textcolorid){
		this.textcolorid=textcolorid;
	}
	@Override
	public boolean isEnabled(int position) {
		DeviceFolderListItemInfo info = list.get(position);
		if (info.type == ListItemType.TOP) {
			return true;
		}
		else if (info.type == ListItemType.INDEX) {
			return false;
		}
		else if (info.type == ListItemType.CONTENT) {
			return true;
		}
		else if (info.type == ListItemType.BOTTOM) {
			return false;
		}
		return true;
	}

	/**
	 * Implemented by subclasses to turn the footer's stored total into display text.
	 */
	public abstract String getBottomText(int count);

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		DeviceFolderListItemInfo info = list.get(position);
		
		// A recycled view built for another row type lacks the needed child views, so it is
		// discarded and re-inflated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (info.type != holder.type) {
				convertView = null;
			}
		}
		
		if (convertView == null) {
			if (info.type == ListItemType.TOP) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.btnPlayAll = convertView.findViewById(R.id.btn_playall);
				holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = ((Integer)v.getTag()).intValue();
						
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = ((Integer)v.getTag()).intValue();
						
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickEdit(position);
						}
					}
				});
			}
			else if (info.type == ListItemType.INDEX) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView) convertView.findViewById(R.id.text_name);
			}
			else if (info.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context).inflate(R.layout.device_folderlist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView) convertView.findViewById(R.id.text_name);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
				holder.btnEdit = convertView.findViewById(R.id.btn_edit);
				// Keeps the button inside the row from taking focus, which in a ListView would
				// otherwise stop the row itself from receiving item clicks.
				holder.btnEdit.setFocusable(false);
				holder.btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = ((Integer)v.getTag()).intValue();
						
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickEdit(position);
						}
					}
				});
			}
			else if (info.type == ListItemType.BOTTOM) {
				convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView) convertView.findViewById(R.id.text_name);
			}
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (info.type == ListItemType.TOP) {
			holder.btnPlayAll.setTag(new Integer(position));
			holder.btnEdit.setTag(new Integer(position));
		}
		else if (info.type == ListItemType.INDEX) {
		}
		else if (info.type == ListItemType.CONTENT) {
			// The row whose url is exactly "/" gets no position tag, and its edit button is hidden
			// further down. Calling equals on mUrl requires every CONTENT row to have a non-null
			// url.
			if(info.mUrl.equals("/"))
			{
			}
			else
			{
				holder.btnEdit.setTag(new Integer(position));
			}
			
		}
		else if (info.type == ListItemType.BOTTOM) {
		}
		
		if (info.type == ListItemType.TOP) {
		}
		else if (info.type == ListItemType.INDEX) {
			holder.name.setText(info.name);
		}
		else if (info.type == ListItemType.CONTENT) {
			if(info.artist!=null){
				AppLog.d("DEVICE", "+info.artist = " + info.artist);
				SpannableString str = new SpannableString(info.name + "\n" + info.artist);
				// For name "Rock" and artist "Band", the text is "Rock\nBand". start is 4 and end
				// is 4+4+1 = 9, the whole length, so the newline and the artist line are shrunk to
				// 0.75 and greyed.
				int start = info.name.length();
				int end = info.artist.length() + start +1;
				str.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				str.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.grey)), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				holder.name.setText(str);
			}
			else{
				holder.name.setText(info.name);
			}
			
			holder.coverImage.setImageResource(info.imageResId);
			// Visibility is set in both branches because a recycled view may still carry the state
			// from another row.
			if(info.mUrl.equals("/"))
			{
				holder.btnEdit.setVisibility(View.GONE);
			}
			else
			{
				holder.btnEdit.setVisibility(View.VISIBLE);
			}
			
		}
		else if (info.type == ListItemType.BOTTOM) {
			// The footer text depends on the subclass, which receives the count stored by the
			// BOTTOM constructor.
			holder.name.setText(getBottomText(info.total));
		}
		
		if (textcolorid != 0) {
			context.getResources().getColorStateList(textcolorid);
		}
		return convertView;
	}
	
	static class ViewHolder
	{
		ListItemType type;
		View btnPlayAll;
		View btnAdd;
		View btnEdit;
		ImageView coverImage;
		TextView name;
	}
}
