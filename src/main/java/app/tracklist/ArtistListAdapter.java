/*
 * Binds a list of artist items to four row layouts, chosen by each item's type: a top row with
 * play-all and edit buttons, index header rows, artist rows with a name and cover, and a bottom
 * row whose text a subclass supplies. getView reuses a recycled row only when its holder was built
 * for the same type. Otherwise it inflates the layout for that type and attaches a new holder as
 * the view tag. Button clicks, and content rows bound without a cover, are reported by list
 * position to the optional ActionListener.
 */
package app.tracklist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public abstract class ArtistListAdapter extends IndexedListAdapter {

    public Context context;

    /**
     * getCount, getItem, getView and isEnabled all read this list on every call. Replace it
     * through setItems so the list view is told to refresh.
     */
    public List<? extends ArtistItem> items;
    
    public Drawable defaultCover;

    /**
     * Color state list resource for row titles. The value 0 keeps the layout's own color.
     */
    public int textColorRes;
    
    /**
     * Callbacks receive the row position, not an item id. onCoverMissing fires from getView each
     * time a content row without a cover is bound, so it can repeat for the same row as it scrolls
     * back into view.
     */
    public static interface ActionListener
    {
        public  void onPlayAll(int index);
        public  void onEdit(int index);
        public  void onCoverMissing(int index);
    }

    public ActionListener listener;
    
    public ArtistListAdapter(Context context, List<? extends ArtistItem> items) {
        this.context = context;
        this.items = items;
    }
    
    public void setTextColorRes(int resId)
    {
        this.textColorRes = resId;
    }

    /**
     * Receives the bottom item's count field and returns the text for the bottom row.
     */
    public abstract String getBottomText(int songCount);
    
    public void setItems(List<? extends ArtistItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setDefaultCover(Drawable drawable)
    {
        defaultCover = drawable;
    }
    
    public void setListener(ActionListener listener)
    {
        this.listener = listener;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are plain positions, so a row's id changes when items are added or removed above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ArtistItem item = items.get(position);
        
        ViewHolder holder = null;
        // A recycled row built for another item type holds different child views, so it is dropped
        // and a fresh one is inflated. For example, an INDEX row offered for a CONTENT item has no
        // cover view.
        if(null!=view)
        {
            holder = (ViewHolder) view.getTag();
            if(item.type!=holder.type)
            {
                view = null;
            }
        }

        if(null == view)
        {
            if(item.type==ListItemType.TOP)
            {
                view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
    
                holder = new ViewHolder();
                view.setTag(holder);
                
                holder.type = item.type;
                
                holder.playAllButton = (Button) view.findViewById(R.id.btn_playall);
                // The click listener is created once per inflated row and survives rebinding. It
                // therefore reads the position from the button tag that each bind refreshes,
                // rather than capturing the position parameter.
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = ((Integer)(v.getTag())).intValue();
                        // The field is read once, so the null check and the call use the same
                        // listener.
                        final ActionListener l = listener;
                        if(null!=l)
                        {
                            l.onPlayAll(position);
                        }
                    }
                    
                });
                
                holder.editButton = (Button) view.findViewById(R.id.btn_edit);
                holder.editButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = ((Integer)(v.getTag())).intValue();
                        final ActionListener l = listener;
                        if(null!=l)
                        {
                            l.onEdit(position);
                        }
                    }
                    
                });
            }
            else if(item.type==ListItemType.INDEX)
            {
                view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
                
                holder = new ViewHolder();
                view.setTag(holder);
                
                holder.type = item.type;
                
                holder.titleView = (TextView) view.findViewById(R.id.text_name);
            }
            else if(item.type==ListItemType.CONTENT)
            {
                view = LayoutInflater.from(context).inflate(R.layout.hifi_artistlist_item_view, null);
                
                holder = new ViewHolder();
                view.setTag(holder);
                
                holder.type = item.type;
                
                holder.titleView = (TextView) view.findViewById(R.id.text_name);
                holder.coverView = (ImageView) view.findViewById(R.id.img_cover);
                TextView countView = (TextView) view.findViewById(R.id.text_album_count);

            }
            else if(item.type==ListItemType.BOTTOM)
            {
                view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
                
                holder = new ViewHolder();
                view.setTag(holder);
                
                holder.type = item.type;
                
                holder.titleView = (TextView) view.findViewById(R.id.text_name);
            }
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }
        
        if(item.type==ListItemType.TOP)
        {
            // Refreshed on every bind, reused rows included, so a click reports the row's current
            // position.
            holder.playAllButton.setTag(new Integer(position));
            holder.editButton.setTag(new Integer(position));
        }
        else if(item.type==ListItemType.INDEX)
        {
            
        }
        else if(item.type==ListItemType.CONTENT)
        {
        }
        else if(item.type==ListItemType.BOTTOM)
        {
        }
        
        if(item.type!=ListItemType.TOP)
        {
            if(item.type==ListItemType.INDEX)
            {
                holder.titleView.setText(item.name);
            }
            else if(item.type==ListItemType.CONTENT)
            {
                holder.titleView.setText(item.name);
                // A missing cover shows defaultCover, which stays null until setDefaultCover is
                // called. The listener is then asked to supply a cover.
                if(null!=item.getCover())
                {
                    holder.coverView.setImageDrawable(item.getCover());
                }
                else
                {
                    holder.coverView.setImageDrawable(defaultCover);
                }
                if(null==item.getCover())
                {
                    final ActionListener l = listener;
                    if(null!=l)
                    {
                        l.onCoverMissing(position);
                    }
                }
            }
            else if(item.type==ListItemType.BOTTOM)
            {
                holder.titleView.setText(getBottomText(item.count));
            }
        }
        // The top row never sets titleView, hence the null check. The color list is looked up
        // again on every bind.
        if(0!=textColorRes && null!=holder.titleView)
        {
            holder.titleView.setTextColor(context.getResources().getColorStateList(textColorRes));
        }
        
        return view;
    }
    
    public static class ViewHolder {
        public ListItemType type;
        public TextView titleView;
        public ImageView coverView;
        public Button playAllButton;
        public Button editButton;
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        ListItemType listItem = items.get(position).type;
        if(listItem==ListItemType.TOP){
            return true;
        }
        else if(listItem==ListItemType.INDEX){
            return false;
        }
        else if(listItem==ListItemType.CONTENT){
            return true;
        }
        else if(listItem==ListItemType.BOTTOM){
            return false;
        }
        return true;
    }
}
