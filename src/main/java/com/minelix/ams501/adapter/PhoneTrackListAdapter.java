/*
 * Binds PhoneTrackListItemInfo rows to views, choosing a TOP, INDEX, CONTENT or BOTTOM layout by
 * row type. CONTENT rows show the track name and a line of artist and album joined by the
 * middle_dot string. When both a keyword and a highlight color are set, that keyword is
 * highlighted in both texts. The TOP play-all button is hidden while AppContext's mInOffCarMode is
 * set. Clicks forward the position stored in the button's tag to the caller's
 * OnButtonClickListener, and recycled views are reused only for rows of the same type.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.TextUtils;
import com.minelix.dms500.AppContext;

import java.util.List;

public class PhoneTrackListAdapter extends ComplexListAdapter {
	private Context context;
	private List<? extends PhoneTrackListItemInfo> list;
	private int textcolorid;
	private int selectedid; // 最后一次被选中item的id
	/**
	 * -1 means no color. Highlighting stays off until another value is set here and a keyword is
	 * present.
	 */
	private int mHighlightColorId = -1;
	private String mHighLightKeyWord;
	public PhoneTrackListAdapter(Context context, List<? extends PhoneTrackListItemInfo> playlist) {
		super();
		this.context = context;
		this.list = playlist;
	}
	
	public void setHighlightColorId(int colorId) {
		mHighlightColorId = colorId;
	}
	
	/**
	 * Read only in getView, so rows already on screen keep their old text until they are bound
	 * again. Null turns highlighting off.
	 */
	public void setHighLightKeyWord(String strKeyWord) {
		mHighLightKeyWord = strKeyWord;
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
		// Ids are plain positions, so after refresh the same id can name a different item.
		return position;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, and every visible row binds again against
	 * it.
	 */
	public void refresh(List<? extends PhoneTrackListItemInfo> playlist) {
		this.list = playlist;
		notifyDataSetChanged();
	}
	
	/**
	 * Caches one row's child views. type names the layout they came from, and views that layout
	 * does not have stay null.
	 */
	static class ViewHolder{
		ListItemType type;
		View btnEdit;
		View btnPlayAll;
		View btnAdd;
		TextView name;
		TextView artist;
	}
	
	OnButtonClickListener mOnButtonClickListener;
	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
		mOnButtonClickListener = onButtonClickListener;
	}
	public interface OnButtonClickListener {
		void onClickAdd(int position);
		void onClickPlayAll(int position);
		void onClickEdit(int position);
	}
	
	/**
	 * 表示最后一次选中的item
	 */
	public void SetSelectedId(int _id){
		selectedid = _id;
	}
	
	public int GetSelectedId(){
		return selectedid;
	}
	
	/**
	 * A nonzero resource id is loaded as a ColorStateList for name and artist text on each bind. 0
	 * leaves the layout colors.
	 */
	public void SetTextColor(int colorid){
		textcolorid = colorid;
	}
	
	/**
	 * INDEX headers and the BOTTOM total answer false, so they act as labels. TOP, CONTENT and any
	 * other type answer true.
	 */
	public boolean isEnabled(int pos){
		PhoneTrackListItemInfo info = list.get(pos);
		if(info.type == ListItemType.TOP){
			return true;
		}
		else if(info.type == ListItemType.INDEX){
			return false;
		}
		else if(info.type == ListItemType.CONTENT){
			return true;
		}
		else if(info.type == ListItemType.BOTTOM){
			return false;
		}
		return true;
	}
	
	public View getView(final int position, View _convertView, ViewGroup parent) {
		// 用于展示主列表中的数据
		ViewHolder holder = null;
		// 当前展示的是那一行的数据
		PhoneTrackListItemInfo info = list.get(position);
		// A recycled view is kept only if its holder was built for the same row type. Otherwise a
		// fresh layout with the right children is inflated.
		if (_convertView != null){
			holder = (ViewHolder)_convertView.getTag();
			if(info.type != holder.type){
				_convertView = null;
			}
		}
		if (_convertView == null) {
			if(info.type == ListItemType.TOP){
				_convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
				holder = new ViewHolder();
				_convertView.setTag(holder);
				holder.type = info.type;

				holder.btnPlayAll = _convertView.findViewById(R.id.btn_playall);
				holder.btnPlayAll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position comes from the tag at click time, because this one listener
						// serves whatever position the recycled view currently shows.
						int position = (Integer) v.getTag();
						if(mOnButtonClickListener != null){
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
				
				// This is checked again on every bind below, so a reused TOP view follows the
				// current mode. INVISIBLE still reserves the button's space.
				if (AppContext.getInstance().mInOffCarMode) {
					holder.btnPlayAll.setVisibility(View.INVISIBLE);
				}
				
				holder.btnEdit = _convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						if(mOnButtonClickListener != null){
							mOnButtonClickListener.onClickEdit(position);
						}
					}
				});
			}
			else if(info.type == ListItemType.INDEX){
				_convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new ViewHolder();
				_convertView.setTag(holder);
				holder.type = info.type;
				
				holder.name = (TextView)_convertView.findViewById(R.id.text_name);
			}
			else if(info.type == ListItemType.CONTENT){
				
				_convertView = LayoutInflater.from(context).inflate(R.layout.device_search_tracklist_item_view, null);
				holder = new ViewHolder();
				_convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView)_convertView.findViewById(R.id.text_name);
				holder.artist = (TextView)_convertView.findViewById(R.id.text_artist);
				holder.btnEdit = _convertView.findViewById(R.id.btn_edit);
				// An unfocusable child button lets the row itself still take list item clicks.
				holder.btnEdit.setFocusable(false);
				holder.btnEdit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						if(mOnButtonClickListener != null){
							mOnButtonClickListener.onClickEdit(position);
						}
					}
				});
			}
			else if(info.type == ListItemType.BOTTOM){
				_convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new ViewHolder();
				_convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView)_convertView.findViewById(R.id.text_name);
			}
			
		} else {
			holder = (ViewHolder)_convertView.getTag();
		}
		
		// Tags are rewritten on every bind, reuse included, so clicks report the current position.
		if(info.type == ListItemType.TOP){
			holder.btnPlayAll.setTag(new Integer(position));
			holder.btnPlayAll.setVisibility(AppContext.getInstance().mInOffCarMode ? View.INVISIBLE : View.VISIBLE);
			holder.btnEdit.setTag(new Integer(position));
		}
		else if(info.type == ListItemType.INDEX){
		}
		else if(info.type == ListItemType.CONTENT){
			holder.btnEdit.setTag(new Integer(position));
		}
		else if(info.type == ListItemType.BOTTOM){
			
		}

		if(info.type == ListItemType.TOP){
		}
		else if(info.type == ListItemType.INDEX){
			holder.name.setText(info.name);
		}
		else if(info.type == ListItemType.CONTENT){
			// Highlighting needs both a keyword and a color id other than -1. Otherwise both texts
			// are set plain. Example: artist A and album B give A, then the middle_dot string,
			// then B. A null artist or album turns into the text null through string
			// concatenation.
			if (mHighLightKeyWord != null && mHighlightColorId != -1) {
				holder.name.setText(TextUtils.highlight(info.name, mHighLightKeyWord, mHighlightColorId));
				String strText = 
						info.artist + context.getResources().getString(R.string.middle_dot) + info.album;
				holder.artist.setText(TextUtils.highlight(strText, mHighLightKeyWord, mHighlightColorId));
			} else {
				holder.name.setText(info.name);
				holder.artist.setText(info.artist + context.getResources().getString(R.string.middle_dot) + info.album);
			}
		}
		else if(info.type == ListItemType.BOTTOM){
			// The total count is followed by the songs_unit string.
			holder.name.setText(info.total + context.getResources().getString(R.string.songs_unit));
		}
		// The color list is loaded once per bind and shared by both texts. The null checks cover
		// layouts without a name or artist view.
		if(textcolorid != 0){
			ColorStateList colors = context.getResources().getColorStateList(textcolorid);
			if (holder.name != null) {
				holder.name.setTextColor(colors);
			}
			if (holder.artist != null) {
				holder.artist.setTextColor(colors);
			}
		}
		return _convertView;
	}
}
