/*
 * Binds album search results to the same top, index, content and bottom row layouts as the other
 * list adapters. Here a content row shows a source icon, title, cover and song count, and what it
 * shows depends on the item's displayMode and coverResId. Each content row also gets a one-time
 * layout listener that narrows the title whenever the row's image area changes width; the listener
 * reads the row's holder from that area's tag. Clicks and missing covers go by position to the
 * optional ActionListener.
 */
package app.tracklist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public abstract class SearchResultListAdapter extends IndexedListAdapter {

    public Context context;

    /**
     * Album items carrying the source icon, display mode and song count. Swap the list through
     * setItems so the list view refreshes.
     */
    public List<? extends AlbumItem2> items;
    
    public Drawable defaultCover;

    public int textColorRes;
    
    /**
     * Callbacks take the row position. onCoverMissing repeats each time a coverless content row is
     * bound.
     */
    public static interface ActionListener
    {
        public  void onPlayAll(int index);
        public  void onEdit(int index);
        public  void onCoverMissing(int index);
    }

    public ActionListener listener;
    
    public SearchResultListAdapter(Context context, List<? extends AlbumItem2> items) {
        this.context = context;
        this.items = items;
    }
    
    public void setTextColorRes(int resId)
    {
        this.textColorRes = resId;
    }

    /**
     * Receives the bottom item's count field, not any album's song count.
     */
    public abstract String getBottomText(int songCount);
    
    public void setItems(List<? extends AlbumItem2> items)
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
        // Ids equal positions and shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final AlbumItem2 item = items.get(position);
        
        ViewHolder holder = null;
        if(null!=view)
        {
            holder = (ViewHolder) view.getTag();
            // A recycled row built for another type lacks the views this item needs, so it is
            // discarded and a new one is inflated.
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
                // Created once per inflated row, so the position comes from the button tag, which
                // each bind rewrites.
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = ((Integer)(v.getTag())).intValue();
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
                view = LayoutInflater.from(context).inflate(R.layout.allsearch_artistlist_item_view, null);
                
                holder = new ViewHolder();
                view.setTag(holder);
                
                holder.type = item.type;

                // sourceImage, coverImage and countView are found only in the content layout, so
                // holders for other row types leave them null.
                holder.sourceImage = (ImageView) view.findViewById(R.id.img_src);
                holder.titleView = (TextView) view.findViewById(R.id.text_name);
                holder.coverImage = (ImageView) view.findViewById(R.id.img_cover);
                holder.countView = (TextView) view.findViewById(R.id.text_count_likes);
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
            // Rewritten on every bind so that a reused top row reports its current position.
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
                // Only a positive resource id is applied. With 0, this bind does not touch the
                // source image.
                if(item.coverResId > 0){
                    holder.sourceImage.setImageResource(item.coverResId);
                }

                // Title text is set only for display modes 0, 1 and 4; other modes do not set it
                // here.
                if(item.displayMode == 0
                        || item.displayMode == 1
                        || item.displayMode == 4){
                    holder.titleView.setText(item.name);
                }
                // A missing cover falls back to defaultCover and asks the listener to load one.
                if(null!=item.getCover())
                {
                    holder.coverImage.setImageDrawable(item.getCover());
                }
                else
                {
                    holder.coverImage.setImageDrawable(defaultCover);
                }
                if(null==item.getCover())
                {
                    final ActionListener l = listener;
                    if(null!=l)
                    {
                        l.onCoverMissing(position);
                    }
                }
                // Song counts appear only in mode 0. From 10000 up, the count is shown in units of
                // ten thousand by integer division: 25300 gives 2 followed by the unit strings,
                // while 9999 is shown in full. Every other mode clears the text, which also blanks
                // a reused row.
                if(item.displayMode == 0){
                    long songCount = item.songCount;
                    if(songCount >= 10000){
                        holder.countView.setText(""+(item.songCount/10000)+context.getResources().getString(R.string.count_unit_10_thousand)+context.getResources().getString(R.string.songs_unit));
                    }else{
                        holder.countView.setText(""+item.songCount+context.getResources().getString(R.string.songs_unit));
                    }
                }else{
                    holder.countView.setText("");
                }

                // Keep the title from overlapping the source icon whenever the page width changes.
                final View albumImagePage = view.findViewById(R.id.album_image_page);
                // The tag marks that this image area already has a layout listener, so a reused
                // row does not get a second one. The holder stored there is the same one set on
                // the row.
                if(null == albumImagePage.getTag()){
                albumImagePage.setTag(holder);
                albumImagePage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Starts at 0, so the first layout with a nonzero width sets the limit.
                    public int lastWidth;
                    @Override
                    public void onGlobalLayout() {
                        // Width is taken from the view's edges, and work is done only when it
                        // differs from the last width handled.
                        int width = albumImagePage.getRight() - albumImagePage.getLeft();
                        if(lastWidth!=width){
                            ViewHolder viewHolder = (ViewHolder) albumImagePage.getTag();
                            // The icon width comes from R.drawable.icon_xmly, not from the item's
                            // coverResId.
                            int iconWidth = SearchResultListAdapter.resolveContext(SearchResultListAdapter.this).getResources().getDrawable(R.drawable.icon_xmly).getIntrinsicWidth();
                            // Leaves room for the icon plus 5 px. For example, a 600 px area and a
                            // 48 px icon give a 547 px title limit.
                            viewHolder.titleView.setMaxWidth(width-iconWidth-5);
                            lastWidth = width;
                        }
                    }
                });
                }
            }
            else if(item.type==ListItemType.BOTTOM)
            {
                holder.titleView.setText(getBottomText(item.count));
            }
        }
        // Only rows with a title view are recolored, and the color list is fetched on each bind.
        if(0!=textColorRes && null!=holder.titleView)
        {
            holder.titleView.setTextColor(context.getResources().getColorStateList(textColorRes));
        }
        
        return view;
    }
    
    public static class ViewHolder {
        public ListItemType type;
        public TextView titleView;
        public ImageView sourceImage;
        public ImageView coverImage;
        public TextView countView;
        public Button playAllButton;
        public Button editButton;
    }

    /**
     * Returns the adapter's context; the layout listener in getView uses it to load the icon
     * drawable.
     */
    public static Context resolveContext(SearchResultListAdapter adapter){
        return adapter.context;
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
