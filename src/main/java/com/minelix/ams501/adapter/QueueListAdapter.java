/*
 * Binds SimpleListItemInfo rows for a queue list, choosing a TOP, INDEX, CONTENT or BOTTOM layout
 * by row type. CONTENT rows show a name and an indicator image. The indicator is visible only on
 * the row whose id equals the value given to setIndicatorIndex. A view is reused only when its
 * stored ViewHolder type matches the row. Each button carries its current position in its tag, so
 * listeners created once per view can report it to the caller's OnButtonClickListener.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class QueueListAdapter extends ComplexListAdapter {
	private Context context;
	private List<? extends SimpleListItemInfo> list;
	/**
	 * Starts at -1, so no row shows the indicator unless a row's id is -1.
	 */
	private int mIndicatorIndex = -1;
	public QueueListAdapter(Context context, List<? extends SimpleListItemInfo> playinglist) {
		super();
		this.context = context;
		this.list = playinglist;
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
		// Ids are plain positions, not item ids, so they change meaning after refresh.
		return position;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, and every visible row binds again against
	 * it.
	 */
	public void refresh(List<? extends SimpleListItemInfo> playinglist) {
		this.list = playinglist;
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
		View imgIndicator;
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
	private int selectedid;
	public void SetSelectedId(int _id){
		selectedid = _id;
	}
	
	public int GetSelectedId(){
		return selectedid;
	}
	
	/**
	 * Read only in getView, so rows already on screen keep their indicator state until they are
	 * bound again.
	 */
	public void setIndicatorIndex(int index) {
		mIndicatorIndex = index;
	}
	public int getIndicatorIndex() {
		return mIndicatorIndex;
	}

	private int textcolorid;
	/**
	 * A nonzero resource id is loaded as a ColorStateList for the name text on each bind. 0 leaves
	 * the layout color.
	 */
	public void SetTextColor(int colorid){
		textcolorid = colorid;
	}
	
	/**
	 * INDEX headers and the BOTTOM total answer false, so they act as labels. TOP, CONTENT and any
	 * other type answer true.
	 */
	public boolean isEnabled(int pos){
		SimpleListItemInfo info = list.get(pos);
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
		SimpleListItemInfo info = list.get(position);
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
				// Both TOP buttons are made unfocusable so the row itself can still receive list
				// item clicks.
				holder.btnPlayAll.setFocusable(false);
				holder.btnPlayAll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read from the tag at click time because this listener
						// serves whichever position the recycled view now shows.
						int position = (Integer) v.getTag();
						if(mOnButtonClickListener != null){
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
				holder.btnEdit = _convertView.findViewById(R.id.btn_edit);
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
			else if(info.type == ListItemType.INDEX){
				_convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new ViewHolder();
				_convertView.setTag(holder);
				holder.type = info.type;
				
				holder.name = (TextView)_convertView.findViewById(R.id.text_name);
			}
			else if(info.type == ListItemType.CONTENT){
				
				_convertView = LayoutInflater.from(context).inflate(R.layout.queue_list_item_view, null);
				holder = new ViewHolder();
				_convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView)_convertView.findViewById(R.id.text_name);
				holder.imgIndicator = _convertView.findViewById(R.id.img_indicator);
				holder.btnEdit = _convertView.findViewById(R.id.btn_edit);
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
			// Compares with info.id, not the list position. Example: after setIndicatorIndex(3),
			// only a row whose id is 3 shows the image. Visibility is set both ways because a
			// recycled row may still show the indicator from its previous item.
			if (mIndicatorIndex == info.id) {
				holder.imgIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.imgIndicator.setVisibility(View.INVISIBLE);
			}
			holder.name.setText(info.name);
		}
		else if(info.type == ListItemType.BOTTOM){
			// The total count is followed by a fixed literal instead of a string resource.
			holder.name.setText(info.total + "首歌");
		}
		// TOP rows have no name view, hence the null check.
		if(textcolorid != 0 && holder.name != null){
			holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		}
		return _convertView;
	}
}
