/*
 * Binds track items to top, index, content and bottom row layouts, picked by each item's type;
 * content rows show a title, cover and artist name. getView reuses a recycled row only when its
 * holder was built for the same type. Otherwise it inflates the matching layout and attaches a new
 * holder as the view tag. Top row buttons, and content rows bound with no cover, report by list
 * position to the optional ActionListener, and a subclass supplies the bottom row's text.
 */
package app.tracklist;

import android.content.Context;
import android.content.res.ColorStateList;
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

public abstract class TrackListAdapter extends IndexedListAdapter {

    public Context context;

    /**
     * Read on every adapter call. Replace it through setItems so the list view refreshes.
     */
    public List<? extends TrackItem2> items;
    
    public Drawable defaultCover;

    /**
     * Applied to both title and artist text. The value 0 keeps the layout colors.
     */
    public int textColorRes;
    
    /**
     * Callbacks take the row position. onCoverMissing can fire repeatedly for the same row as it
     * is rebound.
     */
    public static interface ActionListener
    {
        public  void onPlayAll(int index);
        public  void onEdit(int index);
        public  void onCoverMissing(int index);
    }

    public ActionListener listener;
    
    public TrackListAdapter(Context context, List<? extends TrackItem2> items) {
        this.context = context;
        this.items = items;
    }
    
    public void setTextColorRes(int resId)
    {
        this.textColorRes = resId;
    }

    /**
     * Receives the bottom item's count field and returns the bottom row's text.
     */
    public abstract String getBottomText(int songCount);
    
    public void setItems(List<? extends TrackItem2> items)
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

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed above a row.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final TrackItem2 item = items.get(position);
        
        ViewHolder holder = null;
        if(null!=view)
        {
            holder = (ViewHolder) view.getTag();
            // A recycled row of another type holds the wrong child views, so it is dropped and the
            // correct layout is inflated instead.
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
                // One listener per inflated row reads the position from the button tag, which each
                // bind refreshes, so reused rows report correctly.
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = ((Integer)(v.getTag())).intValue();
                        // The field is read once, so the null check and the call see the same
                        // listener.
                        final ActionListener l = listener;
                        if(null!=l)
                        {
                            l.onPlayAll(position);
                        }
                    }
                    
                });
                
                holder.editButton = (Button) view.findViewById(R.id.btn_edit);
                // In a ListView, a focusable child button keeps the row from receiving item
                // clicks, so the edit button is made non-focusable. The play-all button keeps the
                // focus setting from its layout.
                holder.editButton.setFocusable(false);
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
                view = LayoutInflater.from(context).inflate(R.layout.hifi_albumlist_item_view, null);
                
                holder = new ViewHolder();
                view.setTag(holder);
                
                holder.type = item.type;
                
                holder.titleView = (TextView) view.findViewById(R.id.text_name);
                holder.coverView = (ImageView) view.findViewById(R.id.img_cover);
                holder.artistView = (TextView) view.findViewById(R.id.text_artist_name);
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
            // Rewritten on every bind, because a reused top row may now sit at another position.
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
                holder.titleView.setText(item.name);;
                // A missing cover shows defaultCover, which is null until setDefaultCover is
                // called, and the listener is asked to load one.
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
                // Set on every bind, so a reused row never keeps the previous track's artist.
                holder.artistView.setText(item.artistName);
            }
            else if(item.type==ListItemType.BOTTOM)
            {
                holder.titleView.setText(getBottomText(item.count));
            }
        }
        // The color list is loaded once and given to whichever of the title and artist views this
        // row type has. The top row has neither.
        if(0!=textColorRes)
        {
            ColorStateList colors = context.getResources().getColorStateList(textColorRes);
            if(null!=holder.titleView)
            {
                holder.titleView.setTextColor(colors);
            }
            if(null!=holder.artistView)
            {
                holder.artistView.setTextColor(colors);
            }
        }
        
        return view;
    }
    
    public static class ViewHolder {
        public ListItemType type;
        public TextView titleView;
        public ImageView coverView;
        public TextView artistView;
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
