/*
 * Backs a ListView of track search results with four row kinds, chosen from each item's type: a
 * TOP bar with play-all and edit buttons, INDEX headings, CONTENT rows showing a name and an
 * artist/album line, and a BOTTOM song count. getView reuses a recycled row only when its
 * ViewHolder type matches the item. It rebinds each button's tag to the current position, and the
 * click listeners read that tag to report the position to the registered OnButtonClickListener.
 * Keyword highlighting and text color are stored in fields and applied on every bind, so they show
 * once rows are redrawn, for example after refresh.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.util.TextUtils;

import java.util.List;

public class DeviceSearchTrackListAdapter extends ComplexListAdapter {
    private Context context;
    private List<? extends DeviceSearchTrackListItemInfo> list;
    /**
     * Keyword passed to TextUtils.highlight for CONTENT rows; null leaves the text plain.
     */
    private String mHighLightKeyWord;
    /**
     * -1 means no highlight color has been set, and with it the highlight branch in getView is
     * skipped even when a keyword exists.
     */
    private int mHighlightColorId = -1;
    /**
     * Only stored and returned through SetSelectedId and GetSelectedId; nothing in this adapter
     * reads it while building rows.
     */
    private int selectedid;
    /**
     * Color state list resource id; the field default of 0 means no override, and getView then
     * keeps the layout's own text color.
     */
    private int textcolorid;
    
    public DeviceSearchTrackListAdapter(Context context,List<? extends DeviceSearchTrackListItemInfo> list){
        this.context = context;
        this.list = list;
       
    }
    
    public void setHighlightColorId(int colorId)
    {
    	mHighlightColorId = colorId;
    }
    
    public void setHighLightKeyWord(String keyWord)
    {
    	mHighLightKeyWord = keyWord;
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
     * Replaces the backing list and asks the ListView to redraw, which also reapplies the current
     * highlight and color settings.
     */
    public void refresh(List<? extends DeviceSearchTrackListItemInfo> list){
        this.list = list;
        this.notifyDataSetChanged();
    }
    
    /**
     * Caches one row's child views plus the row type, so a recycled view can be matched to the
     * item type before it is rebound.
     */
    static class ViewHolder{
        ListItemType type;
        Button btnPlayAll;
        Button btnAdd;
        View btnEdit;
        TextView name;
        TextView artist;
    }
    
    public interface OnButtonClickListener
    {
    	void onClickPlayAll(int position);
    	void onClickAdd(int position);
    	void onClickEdit(int position);
    }
    OnButtonClickListener mOnButtonClickListener;
    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener)
    {
    	mOnButtonClickListener = onButtonClickListener;
    }
    
    public void SetSelectedId(int selectedid)
    {
    	this.selectedid=selectedid;
    }
    
    public int GetSelectedId()
    {
    	return this.selectedid;
    }
    
    public void SetTextColor(int colorid)
    {
    	this.textcolorid=colorid;
    }
    
    /**
     * INDEX headings and the BOTTOM total are not selectable, while TOP, CONTENT and any other
     * type stay enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        DeviceSearchTrackListItemInfo info =  list.get(position);
        if (info.type == ListItemType.TOP)
        {
            return true;
        }
        else if (info.type == ListItemType.INDEX)
        {
            return false;
        }
        else if (info.type == ListItemType.CONTENT)
        {
            return true;
        }
        else if (info.type == ListItemType.BOTTOM)
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        DeviceSearchTrackListItemInfo info =  list.get(position);
        // Each layout fills different holder fields, so a recycled view of another row type is
        // dropped and a fresh one inflated.
        if(convertView!=null){
            holder=(ViewHolder)convertView.getTag();
            if (info.type != holder.type)
            {
                convertView = null;
            }
        }
        if(convertView==null){
            if (info.type == ListItemType.TOP)
            {
                convertView=LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
                holder=new ViewHolder();
                convertView.setTag(holder);
                holder.type = info.type;
                holder.btnPlayAll = (Button)convertView.findViewById(R.id.btn_playall);
  
                holder.btnPlayAll.setOnClickListener(new OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					// The position comes from the button's tag rather than the enclosing
    					// position, because this listener is attached once at inflation and the
    					// view may later show another row; the tag is refreshed on every bind.
    					int position = (Integer)v.getTag();
    					if (mOnButtonClickListener != null)
    					{
    						mOnButtonClickListener.onClickPlayAll(position);
    					}
    				}
                	
                });
                    
                                                    
                holder.btnEdit=convertView.findViewById(R.id.btn_edit);
                holder.btnEdit.setOnClickListener(new OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					int position = (Integer)v.getTag();
    					if (mOnButtonClickListener != null)
    					{
    						mOnButtonClickListener.onClickEdit(position);
    					}
    				}
                	
               });
            }
            else if (info.type == ListItemType.INDEX)
            {
                convertView=LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
                holder=new ViewHolder();
                convertView.setTag(holder);
                holder.type = info.type;
                holder.name=(TextView)convertView.findViewById(R.id.text_name);
            }
            else if (info.type == ListItemType.CONTENT)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.device_search_tracklist_item_view, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.type = info.type;
                holder.name = (TextView) convertView.findViewById(R.id.text_name);
                holder.artist = (TextView) convertView.findViewById(R.id.text_artist);
                holder.btnEdit = (ImageButton) convertView.findViewById(R.id.btn_edit);
                // A focusable child button would take focus from the list row, so turning it off
                // lets row item clicks still reach the ListView.
                holder.btnEdit.setFocusable(false); 
                holder.btnEdit.setOnClickListener(new OnClickListener(){

    				@Override
    				public void onClick(View v) {
    					int position = (Integer)v.getTag();
    					if (mOnButtonClickListener != null)
    					{
    						mOnButtonClickListener.onClickEdit(position);
    					}
    				}
                	
               });

            }
            else if (info.type == ListItemType.BOTTOM)
            {
                convertView=LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
                holder=new ViewHolder();
                convertView.setTag(holder);
                holder.type = info.type;
                holder.name=(TextView)convertView.findViewById(R.id.text_name);
            }
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        // Tags must be rewritten on every call, reused or not, or a recycled button would report
        // the position it was first created for.
        if (info.type == ListItemType.TOP)
        {       
        	holder.btnPlayAll.setTag(new Integer(position));
        	holder.btnEdit.setTag(new Integer(position));
         }
         else if (info.type == ListItemType.INDEX)
         {
         }
         else if (info.type == ListItemType.CONTENT)
         {
        	holder.btnEdit.setTag(new Integer(position));
         }
         else if (info.type == ListItemType.BOTTOM)
         {
         }
        
        
        if (info.type == ListItemType.TOP)
        {
        	
        }
        else if (info.type == ListItemType.INDEX)
        {
           holder.name.setText(info.name);
            
        }
        else if (info.type == ListItemType.CONTENT)
        {
        	// Both the name and the combined artist/album line go through the same keyword and
        	// color.
        	if (mHighLightKeyWord != null && (mHighlightColorId != -1))//如果高亮的关键词不为空
        	{
        		holder.name.setText(TextUtils.highlight(info.name, mHighLightKeyWord,mHighlightColorId));
			
        		// Concatenation turns a null artist or album into the text "null"; artist "X" with
        		// album "Y" gives X, then the middle_dot resource string, then Y.
        		String strText = info.artist + context.getResources().getString(R.string.middle_dot) + info.album;
			    holder.artist.setText(TextUtils.highlight(strText, mHighLightKeyWord,mHighlightColorId));
        	}else
        	{
        		holder.name.setText(info.name);
			
        		holder.artist.setText(info.artist + context.getResources().getString(R.string.middle_dot) + info.album);
        	}
          
           
            
        }
        else if (info.type == ListItemType.BOTTOM)
        {
            // With total 12 the row reads "12 songs".
            holder.name.setText(info.total + " songs");
            
        }
        
        // TOP rows have no name or artist view, so both null checks keep a set text color from
        // failing on them.
        if(textcolorid!=0)
        {
        	ColorStateList colors = context.getResources().getColorStateList(textcolorid);
        	if (holder.name != null)
        	{
        		holder.name.setTextColor(colors);
        	}
        	if (holder.artist != null)
        	{
        		holder.artist.setTextColor(colors);
        	}
        }
        return convertView;
    }
}
