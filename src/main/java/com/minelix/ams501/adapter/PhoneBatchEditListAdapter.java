/*
 * Backs a multi-select list of phone tracks made of header, index, content and footer rows, and
 * only content rows carry a checkbox. Selection lives in mSelectedMap, keyed by list position. A
 * checkbox click toggles the map through setchecked before it notifies the listener, and selectAll
 * and selectNone set every content position. The count, the all-selected test and the
 * selected-item getters all read that same map. getView restores each checkbox from the map, so
 * the map holds the selection and the checkboxes only mirror it.
 */
package com.minelix.ams501.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

@SuppressLint("InflateParams")
public class PhoneBatchEditListAdapter extends ComplexListAdapter {
	private String TAG = "PhoneBatchEditListAdapter";
    private Context context;
    private List<? extends PhoneBatchEditListItemInfo> list;
    /**
     * Keys are list positions and only true values count as selected; a missing key reads as
     * unselected. refresh does not clear it, so entries stay tied to positions in the new list.
     */
    Map<Integer, Boolean> mSelectedMap;
    OnButtonClickListener mOnButtonClickListener;
    private int textcolorid;    

	public interface OnButtonClickListener {
		public void onClickEdit(int position);
		public void onClickAdd(int position);
		public void onClickPlayAll(int position);
		public void onChecked(int position);
	}

	public PhoneBatchEditListAdapter(Context context, List<? extends PhoneBatchEditListItemInfo> list) {
		this.context = context;
		this.list = list;
		this.mSelectedMap = new HashMap<Integer, Boolean>();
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
	 * Toggles a position: an absent key becomes true and a present one flips, so three calls on a
	 * fresh position leave it true, then false, then true.
	 */
	public void setchecked(int position){
		if(mSelectedMap.containsKey(position)){
			boolean state = mSelectedMap.get(position).booleanValue();
			this.mSelectedMap.put(position, !state);
		}else{
			this.mSelectedMap.put(position, true);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void refresh(List<? extends PhoneBatchEditListItemInfo> list){
		this.list  = list;
		AppLog.d(TAG, "refresh now !!,list size = " + list.size());
		notifyDataSetChanged();
	}
	
	public void setOnButtonClickListener(OnButtonClickListener listener){
		mOnButtonClickListener = listener;
	}

	public void SetTextColor(int colorid) {    
        this.textcolorid = colorid;  
    }  
	
	@Override
	public boolean isEnabled(int position) {
		PhoneBatchEditListItemInfo info = list.get(position);
		if (info.type == ListItemType.TOP) {
			return true;
		} else if (info.type == ListItemType.INDEX) {
			return false;
		} else if (info.type == ListItemType.CONTENT) {
			return true;
		} else if (info.type == ListItemType.BOTTOM) {
			return false;
		}
		return true;

	}
	public void selectAll(){
		// position counts every row, not only content rows, so keys match adapter positions; e.g.
		// rows TOP, INDEX, CONTENT, CONTENT, BOTTOM mark keys 2 and 3.
		int position = 0;
		for (PhoneBatchEditListItemInfo bInfo : list){
			if (bInfo.type == ListItemType.CONTENT){
				mSelectedMap.put(position, true);
			}
			position++;
		}
	}

	/**
	 * Writes false instead of removing keys, so the map keeps its entries but getSelectedItemCount
	 * returns zero.
	 */
	public void selectNone(){
		int position = 0;
		for (PhoneBatchEditListItemInfo bInfo : list){
			if (bInfo.type == ListItemType.CONTENT){
				mSelectedMap.put(position, false);
			}
			position++;
		}
	}
	/**
	 * Result order follows HashMap iteration, which need not match list order; each true key is
	 * looked up in the current list.
	 */
	public ArrayList<PhoneBatchEditListItemInfo> getSeletedItems(){
		ArrayList<PhoneBatchEditListItemInfo> seletedArray = new ArrayList<PhoneBatchEditListItemInfo>();
		Iterator<Map.Entry<Integer, Boolean>> iter = mSelectedMap.entrySet().iterator();
		while (iter.hasNext())  
		{  
		    Map.Entry<Integer, Boolean> entry = iter.next();  
		    Object key = entry.getKey();  
		    boolean value = entry.getValue().booleanValue();
		    if(value){
		    	seletedArray.add(list.get((Integer) key));
		    }
		}
		return seletedArray;
	}
	/**
	 * Same walk as getSeletedItems, but wraps each selected row's url and name in a TrackFileInfo
	 * tagged PHONE_TRACK.
	 */
	public ArrayList<TrackFileInfo> getSeletedItemsInfo(){
		ArrayList<TrackFileInfo> seletedArray = new ArrayList<TrackFileInfo>();
		Iterator<Map.Entry<Integer, Boolean>> iter = mSelectedMap.entrySet().iterator();
		while (iter.hasNext())  
		{  
		    Map.Entry<Integer, Boolean> entry = iter.next();  
		    Object key = entry.getKey();  
		    boolean value = entry.getValue().booleanValue();
		    if(value){
		    	seletedArray.add(new TrackFileInfo(TrackFileInfo.PHONE_TRACK, list.get((Integer) key).url, list.get((Integer) key).name));
		    }
		}
		return seletedArray;
	}

	private int getContentCount(){
		int count = 0;
		for (PhoneBatchEditListItemInfo bInfo : list){
			if (bInfo.type == ListItemType.CONTENT){
				count++;
			}
		}
		return count;
	}

	/**
	 * Compares counts only: two content rows with both selected give true, and a list with no
	 * content rows and nothing selected also gives true, since 0 equals 0.
	 */
	public boolean isAllSelected(){
		return getContentCount() == getSelectedItemCount();
	}

	public int getSelectedItemCount(){
		int count = 0;
		Iterator<Map.Entry<Integer, Boolean>> iter = mSelectedMap.entrySet().iterator();
		while (iter.hasNext())  
		{  
		    Map.Entry<Integer, Boolean> entry = iter.next();
		    Object value = entry.getValue();
		    if((Boolean) value){
		    	count++;
		    }
		}
		return count;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		PhoneBatchEditListItemInfo info = list.get(position);
		
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (info.type != holder.type) {
				convertView = null;
			}
		}
		
		if (convertView == null) {
			
			if (info.type == ListItemType.TOP){
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_top_view, null);
				holder = new ViewHolder();
				
				convertView.setTag(holder);
				
				holder.type = info.type;
				
				holder.btnPlayAll = (Button) convertView
						.findViewById(R.id.btn_playall);
				
				holder.btnPlayAll.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickPlayAll(position);
							
						}
					}
				});
				
				holder.btnEdit = (Button) convertView.findViewById(R.id.btn_edit);
				holder.btnEdit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						
						if (mOnButtonClickListener != null) {
							mOnButtonClickListener.onClickEdit(position);
							
						}
					}
				});
				
			} else if (info.type == ListItemType.INDEX){
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_index_view, null);
				holder = new ViewHolder();
				
				convertView.setTag(holder);
				
				holder.type = info.type;
				
				holder.name =  (TextView) convertView.findViewById(R.id.text_name);
			} else if (info.type == ListItemType.CONTENT){
				convertView = LayoutInflater.from(context).inflate(
						R.layout.batcheditlist_item_view, null);
				holder = new ViewHolder();
				
				convertView.setTag(holder);
				
				holder.type = info.type;
				
				holder.item =  (CheckBox) convertView.findViewById(R.id.checkbox_item);
				holder.content =  (TextView) convertView.findViewById(R.id.batch_info_tv);
				// The CheckBox flips its own checked state on click. setchecked mirrors that in
				// the map before the listener runs, so a listener that calls getSelectedItemCount
				// or isAllSelected already sees the new state.
				holder.item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setchecked((Integer) v.getTag());
						if (mOnButtonClickListener != null) {
							AppLog.d(TAG,"set OnChecked");
							mOnButtonClickListener.onChecked((Integer) v.getTag());
						
						}
					}
				});

			} else if (info.type == ListItemType.BOTTOM){
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_bottom_view, null);
				holder = new ViewHolder();
				
				convertView.setTag(holder);  
				
				holder.type = info.type;
				
				holder.name =  (TextView) convertView.findViewById(R.id.text_name);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();  
		}

        // Tags carry the current position because the listeners were bound when the view was first
        // inflated and may now serve another row.
        if (info.type == ListItemType.TOP){
            holder.btnPlayAll.setTag(new Integer(position));
            holder.btnEdit.setTag(new Integer(position));
        } else if (info.type == ListItemType.INDEX){
        } else if (info.type == ListItemType.CONTENT){
        	holder.item.setTag(new Integer(position));
        } else if (info.type == ListItemType.BOTTOM){
        }
		
		if (info.type == ListItemType.TOP) {
		} else if (info.type == ListItemType.INDEX) {
			holder.name.setText(info.name);
		} else if (info.type == ListItemType.CONTENT) {
			// Name and artist share one text, and the spans run from the newline to the end. Name
			// "Song" and artist "Band" give "Song\nBand" with start 4 and end 9, so the artist
			// line is drawn at 0.87 size in the font_artist colour. Both strings are read with
			// length(), so both must be set.
			SpannableString str = new SpannableString(info.name + "\n" + info.artist); 
			int start = info.name.length();
			int end = info.artist.length() + start + 1; 
			str.setSpan(new RelativeSizeSpan(0.87f), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
			str.setSpan(
					new ForegroundColorSpan(context.getResources().getColor(R.color.font_artist)), 
					start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			holder.content.setText(str);
			
			// Checked state is set on every bind, both ways, so a recycled checkbox never keeps
			// the previous row's tick.
			if(mSelectedMap.containsKey(position) && mSelectedMap.get(position)) {
				holder.item.setChecked(true);
			}else{
				holder.item.setChecked(false);
			}
		} else if (info.type == ListItemType.BOTTOM) {
			// Footer shows the total followed by the songs_unit string resource.
			holder.name.setText(info.total
					+ context.getResources().getString(R.string.songs_unit));
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		ListItemType type;
		TextView name;
		TextView content;
		CheckBox item;
		Button btnAdd;
		Button btnEdit;
		Button btnPlayAll;
	}
	
	
}
