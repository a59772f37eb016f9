/*
 * Drives a sectioned multi-select list of device tracks: each row's type (TOP header, INDEX
 * heading, CONTENT track, BOTTOM footer) picks its layout in getView, and CONTENT rows carry a
 * checkbox whose clicks toggle an entry in a position-keyed selection map. selectAll, selectNone,
 * the counting methods and getSeletedItems all read that shared map alongside the current list,
 * turning checked positions into TrackFileInfo objects. Button and checkbox clicks go to an
 * optional OnButtonClickListener, with the row position read back from the clicked view's tag.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.fileManageUnity.TrackFileInfo;
import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceBatchEditListAdapter extends ComplexListAdapter
{
	public interface OnButtonClickListener
	{
		public void onClickPlayAll(int position);
		
		public void onClickAdd(int position);
		
		public void onClickEdit(int position);
		
		public void onChecked(int position);
	}
	
	OnButtonClickListener mOnButtonClickListener;

	private Context context;
	private List<? extends DeviceBatchEditListItemInfo> list;
	private boolean mHasBottom = false;
	private int textcolorid;
	private int selectedid;
	private String TAG = "PhoneBatchEditListAdapter";
	/**
	 * Maps list position to checked state, and absent keys count as unchecked. refresh replaces
	 * the list without touching this map, so entries stay keyed to positions, not to items.
	 */
	Map<Integer,Boolean> mSelectedMap;
	
	
	public DeviceBatchEditListAdapter(Context context, List<? extends DeviceBatchEditListItemInfo> list) {
		this.context = context;
		this.list = list;
		mSelectedMap=new HashMap<Integer, Boolean>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	/**
	 * Toggles a position: a missing key becomes true and an existing one flips, so two clicks
	 * leave false stored rather than removing the key.
	 */
	public void setchecked(int position){
		if(mSelectedMap.containsKey(position)){
			Boolean state=mSelectedMap.get(position);
			mSelectedMap.put(position, !state);
		}else{
			mSelectedMap.put(position,true );
		}
	}
	public long getItemId(int position) {
		return position;
	}
	
	public void refresh(List<? extends DeviceBatchEditListItemInfo> list)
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
	/**
	 * TOP and CONTENT rows, and any other type, are clickable; INDEX headings and the BOTTOM
	 * footer are not.
	 */
	@Override
	public boolean isEnabled(int position) {
		DeviceBatchEditListItemInfo info = list.get(position);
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
	 * Marks every CONTENT position true and skips headers and footer. pos advances on every row so
	 * the keys stay aligned with list indices.
	 */
	public void selectAll(){
		int pos=0;
		for (DeviceBatchEditListItemInfo bInfo : list){
			if(bInfo.type == ListItemType.CONTENT){
				mSelectedMap.put(pos,true );
			}
			pos++;
		}
		return;
		
	}
	/**
	 * Stores false rather than removing keys, so getSelectedItemCount drops to zero while the keys
	 * remain.
	 */
	public void selectNone(){
		int pos=0;
		for (DeviceBatchEditListItemInfo bInfo : list){
			if(bInfo.type == ListItemType.CONTENT){
				mSelectedMap.put(pos,false );
			}
			pos++;
		}
		return;
		
	}
	/**
	 * For each true entry, looks up the row at that position in the current list and builds a
	 * device TrackFileInfo from its url and name. The result follows HashMap iteration order, not
	 * list order.
	 */
	public ArrayList<TrackFileInfo> getSeletedItems(){
		java.util.ArrayList<TrackFileInfo> seletedArray = new ArrayList<TrackFileInfo>();  
        Iterator<Map.Entry<Integer, Boolean>> iter = mSelectedMap.entrySet().iterator();  
        while (iter.hasNext()) {  
            Map.Entry<Integer,Boolean> entry = iter.next();  
            Object key = entry.getKey();  
            boolean value = entry.getValue();  
            if(value==true){
            	seletedArray.add(new TrackFileInfo(TrackFileInfo.DEVICE_TRACK,list.get((Integer)key).mUrl,list.get((Integer)key).name));
            	
            }
        }  
		return seletedArray;
		
	}
	private int getContentCount(){
		int totalContentCount=0;
		for (DeviceBatchEditListItemInfo bInfo : list){
			if(bInfo.type == ListItemType.CONTENT){
				totalContentCount++;
			}
		}
		return totalContentCount;
		
	}
	/**
	 * Compares the number of CONTENT rows with the number of true entries. For example, 5 tracks
	 * with 5 checked gives true, and an empty list with nothing checked also gives true because
	 * both counts are 0.
	 */
	public boolean isAllSelected(){
		if(getContentCount()==getSelectedItemCount()){
			return true;
		}else{
			return false;
		}
	}
	public int getSelectedItemCount(){
		int selectItemCount=0;
		Iterator<Map.Entry<Integer, Boolean>> iter = mSelectedMap.entrySet().iterator();  
        while (iter.hasNext()) {  
            Map.Entry<Integer,Boolean> entry = iter.next();  
            Object val = entry.getValue(); 
			if((Boolean) val){
            	selectItemCount++;
            }
        }  
		return selectItemCount;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		DeviceBatchEditListItemInfo info = list.get(position);
		
		// A recycled view whose holder was built for another row type lacks the child views this
		// type needs, so it is dropped and a fresh layout is inflated.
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
				holder.btnPlayAll = (Button) convertView.findViewById(R.id.btn_playall);
				holder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position comes from the button's tag, which is reset on every bind
						// below. The listener is created once per inflated view, and that view may
						// later show other rows.
						int position = ((Integer)v.getTag()).intValue();
						
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickPlayAll(position);
						}
					}
				});
				holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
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
				convertView = LayoutInflater.from(context).inflate(R.layout.batcheditlist_item_view, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = info.type;
				holder.item = (CheckBox) convertView.findViewById(R.id.checkbox_item);
				holder.item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The map is toggled before the listener runs, so onChecked already sees
						// the new state, for example through getSelectedItemCount.
						setchecked(((Integer)v.getTag()).intValue());
						if (mOnButtonClickListener != null) {
							AppLog.d(TAG,"set OnChecked");
							mOnButtonClickListener.onChecked(((Integer)v.getTag()).intValue());
						}
					}
				});
				holder.content=(TextView) convertView.findViewById(R.id.batch_info_tv);
			}
			else if (info.type == ListItemType.BOTTOM) {
				mHasBottom = true;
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
			holder.item.setTag(new Integer(position));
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
				// The second line is artist, middle dot and album. For name "Song" and nextStr
				// "A·B", start is 4 and end is 3+4+1 = 8, the full text length, so the newline and
				// the second line are shrunk to 0.87 and recoloured.
				String nextStr = info.artist + context.getResources().getString(R.string.middle_dot) + info.album;
				SpannableString str = new SpannableString(info.name + "\n" + nextStr);
				int start = info.name.length();
				int end = nextStr.length() + start +1;
				str.setSpan(new RelativeSizeSpan(0.87f), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				str.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.font_artist)), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				holder.content.setText(str);
			}
			else{
				holder.content.setText(info.name);
			}
			// The checked state is reapplied on every bind because the CheckBox may come from a
			// recycled row at another position.
			if(mSelectedMap.containsKey(position)&&mSelectedMap.get(position)){
				holder.item.setChecked(true);
			}else{
				holder.item.setChecked(false);
			}
		}
		else if (info.type == ListItemType.BOTTOM) {
			// The footer shows the stored total directly followed by the unit string.
			holder.name.setText(info.total + context.getResources().getString(R.string.songs_unit));
		}
		
		if (textcolorid != 0) {
		}
		return convertView;
	}
	
	static class ViewHolder
	{
		ListItemType type;
		Button btnPlayAll;
		Button btnAdd;
		Button btnEdit;
		CheckBox item;
		TextView name;
		TextView content;
	}
}
