/*
 * Binds a list of PhoneFolderListItemInfo rows to views, using one layout per row type. A TOP bar
 * holds play-all and edit buttons, INDEX rows are headers, CONTENT rows show a folder's cover,
 * name, song count and path, and a BOTTOM row shows the folder total. getView reuses a recycled
 * view only when its stored ViewHolder has the same type. It then tags each button with the
 * current position, so listeners created once per view can forward that position to the caller's
 * OnButtonClickListener. refresh swaps the whole backing list and redraws.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

public class PhoneFolderListAdapter extends ComplexListAdapter {
	private Context context;
	private List<? extends PhoneFolderListItemInfo> list;
	private int textcolorid;
	private int selectedid; // 最后一次被选中item的id
	public PhoneFolderListAdapter(Context context, List<? extends PhoneFolderListItemInfo> folderlistitems) {
		super();
		this.context = context;
		this.list = folderlistitems;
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
	 * Keeps the caller's list itself rather than a copy, and notifyDataSetChanged makes each
	 * visible row bind again against it.
	 */
	public void refresh(List<? extends PhoneFolderListItemInfo> folderlistitems) {
		this.list = folderlistitems;
		notifyDataSetChanged();
	}
	
	/**
	 * Caches the child views of one inflated row. type records which layout the row came from, and
	 * fields that layout does not have stay null.
	 */
	static class ViewHolder{
		ListItemType type;
		View btnEdit;
		Button btnPlayAll;
		Button btnAdd;
		TextView name;
		TextView subCounts;
		TextView path;
		ImageView coverImage;
	}
	
	OnButtonClickListener mOnButtonClickListener;
	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
		mOnButtonClickListener = onButtonClickListener;
	}
	/**
	 * Each callback receives the adapter position read from the pressed button's tag.
	 */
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
	 * A nonzero resource id is loaded as a ColorStateList for each row's name text on every bind.
	 * 0 leaves the layout's own color.
	 */
	public void SetTextColor(int colorid){
		textcolorid = colorid;
	}
	
	/**
	 * INDEX headers and the BOTTOM total row answer false, so they act as labels and not as
	 * selectable entries. TOP, CONTENT and any other type answer true.
	 */
	public boolean isEnabled(int pos){
		PhoneFolderListItemInfo info = list.get(pos);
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
		PhoneFolderListItemInfo info = list.get(position);
		// A recycled view is kept only if its holder was built for the same row type. Otherwise
		// the view is dropped, so a layout with the right children is inflated below.
		if (_convertView != null){
			holder = (ViewHolder)_convertView.getTag();
			if(info.type != holder.type){
				_convertView = null;
			}
		}
		if (_convertView == null) {
			if(info.type == ListItemType.TOP){
				// The holder goes into the view's tag so a later call that reuses this view can
				// get its children back without findViewById.
				_convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
				holder = new ViewHolder();
				_convertView.setTag(holder);
				holder.type = info.type;

				holder.btnPlayAll = (Button)_convertView.findViewById(R.id.btn_playall);
				// The position is read from the tag at click time instead of being captured,
				// because the same button is bound to other positions as rows are recycled.
				holder.btnPlayAll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						if(mOnButtonClickListener != null){
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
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
				
				_convertView = LayoutInflater.from(context).inflate(R.layout.phone_folderlist_item_view, null);
				holder = new ViewHolder();
				_convertView.setTag(holder);
				holder.type = info.type;
				holder.name = (TextView)_convertView.findViewById(R.id.text_name);
				holder.subCounts = (TextView)_convertView.findViewById(R.id.text_sub_counts);
				holder.path = (TextView)_convertView.findViewById(R.id.text_path);
				holder.coverImage = (ImageView)_convertView.findViewById(R.id.img_cover);
				holder.btnEdit = (ImageButton)_convertView.findViewById(R.id.btn_edit);
				// Keeping the button unfocusable lets the row itself still receive list item
				// clicks.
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
		
		// Tags are set on every bind, including reuse, so a click always reports the position this
		// view shows now.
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
			holder.name.setText(info.name);
			// Example: subCounts 12 shows as 12 followed by the songs_unit string.
			holder.subCounts.setText(info.subCounts + context.getResources().getString(R.string.songs_unit));
			holder.path.setText(info.path);
			holder.coverImage.setImageResource(info.imageResId);
		}
		else if(info.type == ListItemType.BOTTOM){
			// The total count is followed by the folders_unit string.
			holder.name.setText(info.total + context.getResources().getString(R.string.folders_unit));
		}
		// TOP rows have no name view, hence the null check.
		if(textcolorid != 0 && holder.name != null){
			holder.name.setTextColor(context.getResources().getColorStateList(textcolorid));
		}
		return _convertView;
	}
}
