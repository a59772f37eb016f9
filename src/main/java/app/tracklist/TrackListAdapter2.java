/*
 * Binds TrackItem3 rows to header, index, collection and footer layouts picked by item type,
 * reusing a recycled view only when its holder's type matches. Collection rows show a cover,
 * avatar, name, play count, description, tags, user name and source icon. When the cover or avatar
 * is missing, defaultCover is shown and onCoverNeeded asks the listener to load it, after which
 * the caller is expected to update the item and rebind. Header button clicks report their row
 * position via button tags. A layout listener, added only to freshly inflated collection views,
 * caps the name width by the image area's width.
 */
package app.tracklist;

import android.content.Context;
import android.content.res.Resources;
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

/**
 * Subclasses must implement getBottomText.
 */
public abstract class TrackListAdapter2 extends IndexedListAdapter {

    public static class TrackViewHolder {
        public ListItemType type;
        public Button playAllButton;
        public Button editButton;

        public ImageView avatarView;
        public TextView nameView;
        public TextView userNameView;
        public TextView playCountView;
        public TextView descriptionView;
        public TextView tagsView;

        public ImageView coverImage;
        public ImageView sourceImage;
    }

    public interface TrackActionListener {
        void onPlayAllClick(int id);
        void onEditClick(int id);
        /**
         * Receives the row position; one bind can call it twice, once for a missing cover and once
         * for a missing avatar.
         */
        void onCoverNeeded(int pos);
    }

    public TrackActionListener listener;
    public Context context;
    /**
     * Must be non-null before the list queries the adapter; getCount calls size() directly.
     */
    public List<? extends TrackItem3> items = null;
    /**
     * Placeholder for both cover and avatar; null until setDefaultCover is called.
     */
    public Drawable defaultCover;

    public int textColorRes = 0;

    public void setTextColorRes(int textColorRes) {
        this.textColorRes = textColorRes;
    }

    public abstract String getBottomText(int count);

    public void setItems(List<? extends TrackItem3> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setDefaultCover(Drawable cover) {
        this.defaultCover = cover;
    }

    public void setListener(TrackActionListener listener) {
        this.listener = listener;
    }

    public TrackListAdapter2(Context context, List<? extends TrackItem3> items) {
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
        // Position is the id, so ids are not stable across list changes.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // INDEX and BOTTOM rows are not clickable; TOP, CONTENT and other types are.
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
        TrackViewHolder holder = null;
        // Set only when a collection layout is inflated in this call, so the layout listener is
        // added once per view.
        boolean freshView = false;
        TrackItem3 item = items.get(i);
        if (view != null) {
            holder = (TrackViewHolder) view.getTag();
            // A view of another row type has different children, so it is discarded and a fresh
            // one inflated.
            if (item.type != holder.type) {
                view = null;
            }
        }
        if (view == null) {
            if (item.type == ListItemType.TOP) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.tracklist_item_top_view, null);
                holder = new TrackViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.playAllButton = (Button)view.findViewById(R.id.btn_playall);
                // Made once per inflated header; the row position is read from the button's tag at
                // click time.
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = (Integer)view.getTag();
                        if (listener != null) {
                             listener.onPlayAllClick(id);
                        }
                    }
                });
                holder.editButton = (Button)view.findViewById(R.id.btn_edit);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = (Integer)view.getTag();
                        if (listener != null) {
                            listener.onEditClick(id);
                        }
                    }
                });
            } else if (item.type == ListItemType.INDEX) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.tracklist_item_index_view, null);
                holder = new TrackViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.nameView = (TextView)view.findViewById(R.id.text_name);
            } else if (item.type == ListItemType.CONTENT) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.allsearch_collectlist_item_view, null);
                freshView = true;
                holder = new TrackViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.nameView = (TextView)view.findViewById(R.id.text_name);
                holder.coverImage = (ImageView)view.findViewById(R.id.img_cover);
                holder.sourceImage = (ImageView)view.findViewById(R.id.img_src);
                holder.playCountView = (TextView)view.findViewById(R.id.text_play_count);
                holder.descriptionView = (TextView)view.findViewById(R.id.text_description);
                holder.tagsView = (TextView)view.findViewById(R.id.text_tag_array);
                holder.userNameView = (TextView)view.findViewById(R.id.text_user_name);
                holder.avatarView = (ImageView)view.findViewById(R.id.img_author_avatar);
            } else if (item.type == ListItemType.BOTTOM) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.tracklist_item_bottom_view, null);
                holder = new TrackViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.nameView = (TextView)view.findViewById(R.id.text_name);
            }
        } else {
            holder = (TrackViewHolder)view.getTag();
        }

        // Refreshed on each bind because a recycled header may now show another position.
        if (item.type == ListItemType.TOP) {
            holder.playAllButton.setTag(Integer.valueOf(i));
            holder.editButton.setTag(Integer.valueOf(i));
        }

        if (item.type == ListItemType.TOP) {
        } else if (item.type == ListItemType.INDEX) {
            holder.nameView.setText(item.name);
        } else if (item.type == ListItemType.CONTENT) {
            // With zero or negative iconRes the image view is not touched and keeps what it
            // already showed.
            if (item.iconRes > 0) {
                holder.sourceImage.setImageResource(item.iconRes);
            }
            holder.nameView.setText(item.name);
            if (item.getCover() != null) {
                holder.coverImage.setImageDrawable(item.getCover());
            } else {
                holder.coverImage.setImageDrawable(defaultCover);
            }
            // Asks for loading only when there is a listener; until the cover arrives the
            // placeholder stays.
            if (item.getCover() == null) {
                if (listener != null) {
                    listener.onCoverNeeded(i);
                }
            }
            // Integer division truncates: 25000 shows "2" plus the ten-thousand unit, 19999 shows
            // "1", and 9999 shows "9999".
            if (item.playCount >= 10000) {
                holder.playCountView.setText("" + (item.playCount / (10000))
                        + context.getResources().getString(R.string.count_unit_10_thousand));
            } else {
                holder.playCountView.setText(item.playCount + "");
            }
            holder.descriptionView.setText(item.description);
            if (item.tags != null) {
                String tag = "";
                // Each tag is followed by a space, so ["rock","live"] becomes "rock live ".
                for (int j = 0; j < item.tags.size(); j++) {
                    tag += item.tags.get(j) + " ";
                }
                holder.tagsView.setText(tag);
            } else {
                // Clears text left by a recycled row when this item has no tags.
                holder.tagsView.setText(null);
            }
            holder.userNameView.setText(item.userName);
            // Held softly, so the avatar can be null again after memory pressure even if it was
            // set before.
            if (item.getAvatar() != null) {
                holder.avatarView.setImageDrawable(item.getAvatar());
            } else {
                holder.avatarView.setImageDrawable(defaultCover);
            }
            // Uses the same cover callback for a missing avatar.
            if (item.getAvatar() == null) {
                if (listener != null) {
                    listener.onCoverNeeded(i);
                }
            }
            // title auto adjust
            View imagePageView = view.findViewById(R.id.album_image_page);
            // Set on every bind so the layout listener reads this bind's holder.
            imagePageView.setTag(holder);
            ViewTreeObserver observer = imagePageView.getViewTreeObserver();
            final View albumImage = imagePageView;
            if (freshView) observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public int lastWidth;

                @Override
                public void onGlobalLayout() {
                    // Width is known only after layout, which is why it is read inside the
                    // listener.
                    int width = albumImage.getRight() - albumImage.getLeft();
                    if (lastWidth != width) {
                        TrackViewHolder holder = (TrackViewHolder)albumImage.getTag();
                        Resources resources = getContext(TrackListAdapter2.this).getResources();
                        Drawable drawable = resources.getDrawable(R.drawable.icon_xmly);
                        int xmlyIconWidth = drawable.getIntrinsicWidth();
                        // For a 300 px area and a 40 px icon the name is capped at 255 px.
                        holder.nameView.setMaxWidth(width - xmlyIconWidth - 5);
                        lastWidth = width;
                    }
                }
            });
        } else if (item.type == ListItemType.BOTTOM) {
            // Footer text comes from the subclass, given the item's count.
            holder.nameView.setText(getBottomText(item.count));
        }

        // Only the name view is recolored; other text views keep their layout colors.
        if (textColorRes != 0) {
            Resources resources = context.getResources();
            if (holder.nameView != null) {
                holder.nameView.setTextColor(resources.getColorStateList(textColorRes));
            }
        }

        return view;
    }

    /**
     * Lets the layout listener reach the adapter's context through TrackListAdapter2.this.
     */
    public static Context getContext(TrackListAdapter2 adapter) {
        return adapter.context;
    }
}
