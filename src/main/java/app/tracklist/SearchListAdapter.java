/*
 * Binds SearchItem rows to header, index, track and footer layouts chosen by item type, reusing a
 * recycled view only when its holder's type matches. Track rows show name, source icon, an artist
 * and album line and a formatted duration, and carry an edit button; header rows carry play-all
 * and edit buttons. Button clicks report the row position, read from each button's tag, to the
 * optional SearchActionListener. On track rows a global-layout listener, attached once per view,
 * caps the name's width to the image area's width minus an icon's width. Subclasses supply the
 * footer label, and an optional color resource recolors every text view a row has.
 */
package app.tracklist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.dms500.AppContext;

import java.util.List;

import com.minelix.library.util.TimeUtils;

/**
 * Subclasses must implement getBottomText.
 */
public abstract class SearchListAdapter extends IndexedListAdapter {

    public static class SearchViewHolder {
        public ListItemType type;
        public View playAllButton;
        public View editButton;

        public TextView nameView;
        public TextView artistView;
        public TextView durationView;

        public ImageView sourceImage;
    }

    public interface SearchActionListener {
        void onPlayAllClick(int id);

        void onEditClick(int id);
    }

    /**
     * May stay null; clicks then do nothing.
     */
    public SearchActionListener listener;
    public Context context;
    /**
     * Must be non-null before the list queries the adapter; getCount calls size() directly.
     */
    public List<? extends SearchItem> items = null;

    public int textColorRes = 0;

    public void setTextColorRes(int textColorRes) {
        this.textColorRes = textColorRes;
    }

    public abstract String getBottomText(int count);

    /**
     * Replaces the list reference and triggers a rebind of visible rows.
     */
    public void setItems(List<? extends SearchItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    public void setListener(SearchActionListener listener) {
        this.listener = listener;
    }

    public SearchListAdapter(Context context, List<? extends SearchItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as id, so ids change when the list changes.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // INDEX and BOTTOM rows are not clickable; TOP, CONTENT and unknown types are.
        ListItemType type = items.get(position).type;
        if (type == ListItemType.TOP) {
            return true;
        } else if (type == ListItemType.INDEX) {
            return false;
        } else if (type == ListItemType.CONTENT) {
            return true;
        } else if (type == ListItemType.BOTTOM) {
            return false;
        }
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SearchViewHolder holder = null;
        SearchItem item = items.get(i);
        if (view != null) {
            holder = (SearchViewHolder) view.getTag();
            // A view inflated for another row type lacks the needed children, so it is discarded
            // and inflated anew.
            if (item.type != holder.type) {
                view = null;
            }
        }
        if (view == null) {
            if (item.type == ListItemType.TOP) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.tracklist_item_top_view, null);
                holder = new SearchViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.playAllButton = view.findViewById(R.id.btn_playall);
                // Non-focusable so the row can still receive item clicks.
                holder.playAllButton.setFocusable(false);
                // Read only when a header is inflated; a recycled header keeps the visibility it
                // got then.
                if (AppContext.getInstance().mInOffCarMode) {
                    holder.playAllButton.setVisibility(View.GONE);
                }
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = (Integer) view.getTag();
                        if (listener != null) {
                            listener.onPlayAllClick(id);
                        }
                    }
                });
                holder.editButton = view.findViewById(R.id.btn_edit);
                holder.editButton.setFocusable(false);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = (Integer) view.getTag();
                        if (listener != null) {
                            listener.onEditClick(id);
                        }
                    }
                });


            } else if (item.type == ListItemType.INDEX) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.tracklist_item_index_view, null);
                holder = new SearchViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.nameView = (TextView)view.findViewById(R.id.text_name);
            } else if (item.type == ListItemType.CONTENT) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.allsearch_tracklist_item_view, null);
                holder = new SearchViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.sourceImage = (ImageView)view.findViewById(R.id.img_src);
                holder.nameView = (TextView)view.findViewById(R.id.text_name);
                holder.artistView = (TextView)view.findViewById(R.id.text_artist_name);
                holder.durationView = (TextView)view.findViewById(R.id.text_duration);
                // Track rows share the header's edit callback; its tag is set further down on each
                // bind.
                holder.editButton = view.findViewById(R.id.btn_edit);
                holder.editButton.setFocusable(false);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = (Integer) view.getTag();
                        if (listener != null) {
                            listener.onEditClick(id);
                        }
                    }
                });
            } else if (item.type == ListItemType.BOTTOM) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.tracklist_item_bottom_view, null);
                holder = new SearchViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.nameView = (TextView)view.findViewById(R.id.text_name);
            }
        } else {
            holder = (SearchViewHolder) view.getTag();
        }

        // Tags are refreshed each bind so click handlers report the row's current position.
        if (item.type == ListItemType.TOP) {
            holder.playAllButton.setTag(Integer.valueOf(i));
            holder.editButton.setTag(Integer.valueOf(i));
        } else if (item.type == ListItemType.CONTENT) {
            holder.editButton.setTag(Integer.valueOf(i));
        }

        if (item.type == ListItemType.TOP) {
        } else if (item.type == ListItemType.INDEX) {
            holder.nameView.setText(item.name);
        } else if (item.type == ListItemType.CONTENT) {
            holder.nameView.setText(item.name);
            // Zero or negative clears any icon the recycled row already shows.
            if (item.iconRes > 0) {
                holder.sourceImage.setImageResource(item.iconRes);
            } else {
                holder.sourceImage.setImageDrawable(null);
            }

            // For artist "A" and a null album this shows "A", the middle dot text, then the
            // no-album text.
            holder.artistView.setText(item.artistName+context.getResources().getString(R.string.middle_dot)+(item.albumName==null?context.getString(R.string.noalbum):item.albumName));
            // Zero shows the unknown text; any other value goes through TimeUtils.formatDuration.
            holder.durationView.setText(item.createdTime==0?context.getString(R.string.unknown):TimeUtils.formatDuration(item.createdTime));
            // title auto adjust
            View imagePageView = view.findViewById(R.id.album_image_page);
            // The tag is null only on this view's first bind, because it is set to the holder
            // right after, so at most one layout listener is added per view.
            boolean needsListener = imagePageView.getTag() == null;
            imagePageView.setTag(holder);
            ViewTreeObserver observer = imagePageView.getViewTreeObserver();
            final View albumImage = imagePageView;
            if (needsListener) observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Starts at 0, so the first layout with a non-zero width sets the limit.
                public int lastWidth;

                @Override
                public void onGlobalLayout() {
                    // Width comes from the laid-out bounds, so it is only known after layout.
                    int width = albumImage.getRight() - albumImage.getLeft();
                    if (lastWidth != width) {
                        // Looks up the holder through the view's tag rather than capturing it.
                        SearchViewHolder holder = (SearchViewHolder)albumImage.getTag();
                        Resources resources = getContext(SearchListAdapter.this).getResources();
                        Drawable drawable = resources.getDrawable(R.drawable.icon_xmly);
                        int xmlyIconWidth = drawable.getIntrinsicWidth();
                        // For a 300 px wide area and a 40 px icon the name is capped at 255 px.
                        holder.nameView.setMaxWidth(width - xmlyIconWidth - 5);
                        lastWidth = width;
                    }
                }
            });
        } else if (item.type == ListItemType.BOTTOM) {
            // Footer text is built from the item's position field.
            holder.nameView.setText(getBottomText(item.position));
        }

        // One color state list is shared by every text view the row holds; null views, as on
        // header rows, are skipped.
        if (textColorRes != 0) {
            Resources resources = context.getResources();
            ColorStateList colors = resources.getColorStateList(textColorRes);
            if (holder.nameView != null) {
                holder.nameView.setTextColor(colors);
            }
            if (holder.artistView != null) {
                holder.artistView.setTextColor(colors);
            }
            if (holder.durationView != null) {
                holder.durationView.setTextColor(colors);
            }
        }

        return view;
    }

    /**
     * Lets the layout listener reach the adapter's context through SearchListAdapter.this.
     */
    public static Context getContext(SearchListAdapter adapter) {
        return adapter.context;
    }
}
