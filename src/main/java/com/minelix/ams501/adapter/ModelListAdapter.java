/*
 * Binds a list of ModelListItemInfo rows to list views, and each row's type picks its layout: a
 * header with play-all and edit buttons, a non-clickable index label, a content row with a name, a
 * song count and an edit button, or a non-clickable footer with a total. getView reuses a recycled
 * view only when its holder was built for the same row type. It stores the row position as the tag
 * of each button, and the click listeners read that tag at click time and pass it to the
 * registered OnButtonClickListener. refresh swaps in a new list and asks the list to redraw.
 */
package com.minelix.ams501.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.minelix.ams501.R;

import java.util.List;

@SuppressLint("InflateParams")
public class ModelListAdapter extends ComplexListAdapter {

    private Context context;
    private List<? extends ModelListItemInfo> list;
    /**
     * May be null; every click handler checks it first, so clicks made before
     * setOnButtonClickListener are dropped.
     */
    OnButtonClickListener mOnButtonClickListener;
        private int selectedid;    
        /**
         * Colour-state-list resource id applied to the name and count text in getView; zero, the
         * default, keeps the layout's own colours.
         */
        private int textcolorid;

	/**
	 * Each callback receives the adapter position of the row whose button was pressed.
	 */
	public interface OnButtonClickListener {
		public void onClickEdit(int position);
		public void onClickAdd(int position);
		public void onClickPlayAll(int position);
	}

	public ModelListAdapter(Context context, List<? extends ModelListItemInfo> list) {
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

	/**
	 * Stores the passed list itself, so later changes to it appear on the next redraw.
	 */
	public void refresh(List<? extends ModelListItemInfo> list){
		this.list  = list;
		notifyDataSetChanged();
	}
	
	public void setOnButtonClickListener(OnButtonClickListener listener){
		mOnButtonClickListener = listener;
	}
    
   public void SetSelectedId(int id) {    
       this.selectedid = id;  
           
    }  
          
    public int GetSelectedId() {    
        return selectedid;  
    }   
        
    public void SetTextColor(int colorid) {    
        this.textcolorid = colorid;  
    }  
    
    /**
     * Footer text built from the item's total, e.g. 12 gives "12 items"; public so a subclass can
     * change the wording.
     */
    public String getBottomText(int total){
        return  total + " items";
    }
    
	/**
	 * Header and content rows accept clicks, while index and footer rows are disabled so the list
	 * won't select them; a type outside the four falls through to enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
        ModelListItemInfo info = list.get(position);
        if (info.type == ListItemType.TOP){
        	return true;
        } else if (info.type == ListItemType.INDEX){
        	return false;
        } else if (info.type == ListItemType.CONTENT){
        	return true;
        } else if (info.type == ListItemType.BOTTOM){
        	return false;
        }
		return true;

	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        ModelListItemInfo info = list.get(position);

        // A recycled view is reused only when its holder was built for the same row type.
        // Otherwise it is dropped so the matching layout is inflated, because a header holder has
        // no name view and a content holder has no play-all button.
        if (convertView != null)
        {
            holder = (ViewHolder) convertView.getTag();
            if (info.type != holder.type)
            {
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

                // Listeners are attached once per inflated view, so they read the position from
                // the button's tag at click time instead of capturing it; the tag is rewritten on
                // every bind below.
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
                        R.layout.device_simplelist_item_view, null);
                holder = new ViewHolder();

                convertView.setTag(holder);  
                
                holder.type = info.type;
                
                holder.name =  (TextView) convertView.findViewById(R.id.text_name);
                holder.otherValue =  (TextView) convertView.findViewById(R.id.text_sub_counts);
                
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

        // Tags are rewritten on each bind because a recycled view may now show another position;
        // without this a click would report the row the view showed before.
        if (info.type == ListItemType.TOP){
            holder.btnPlayAll.setTag(new Integer(position));
            holder.btnEdit.setTag(new Integer(position));
        } else if (info.type == ListItemType.INDEX){
        } else if (info.type == ListItemType.CONTENT){
            holder.btnEdit.setTag(new Integer(position));
        } else if (info.type == ListItemType.BOTTOM){
        }
        
        if (info.type == ListItemType.TOP){
        } else if (info.type == ListItemType.INDEX){
        	holder.name.setText(info.name);
        } else if (info.type == ListItemType.CONTENT){
        	holder.name.setText(info.name);
        	// Count label, e.g. otherValue 5 gives "5 songs".
        	holder.otherValue.setText("" + info.otherValue + " songs");
        } else if (info.type == ListItemType.BOTTOM){
        	holder.name.setText(getBottomText(info.total));
        }

        // Header rows have no name view and only content rows have the count view, so each is
        // null-checked before tinting.
        if (textcolorid != 0){
            ColorStateList colors = context.getResources().getColorStateList(textcolorid);
            if (holder.name != null) holder.name.setTextColor(colors);
            if (holder.otherValue != null) holder.otherValue.setTextColor(colors);
        }

        return convertView;
	}
	static class ViewHolder {
		ListItemType type;
		TextView name;
		TextView otherValue;
        Button btnAdd;
        Button btnEdit;
        Button btnPlayAll;
	}


}
