/*
 * Shows search results from TrackListItem3 entries as rows of four types: a TOP header with
 * play-all and edit buttons, INDEX labels, CONTENT tracks with name and artist and album, and a
 * BOTTOM row with the song count. When both a query and a highlight color are set, CONTENT text
 * passes through HighlightUtils.highlight. setQuery, setHighlightColor and setColorStateRes only
 * store values and trigger no redraw, so they take effect on the next getView, for example after
 * setItems. Clicks pass the row position stored in the button tag to the ActionListener.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.HighlightUtils;
import com.minelix.dms500.AppContext;

import java.util.List;

public class SearchTrackListAdapter extends IndexedListAdapter {

    public Context context;
    public List<? extends TrackListItem3> items;

    /**
     * 0 means no color state list. Any other value is looked up as a resource and applied to each
     * row's name text.
     */
    public int colorStateRes = 0;
    /**
     * A null value turns highlighting off.
     */
    public String query;
    /**
     * -1 means no highlight color was set, and highlighting stays off.
     */
    public int highlightColor = -1;

    static public interface ActionListener {
        void onPlayAllClick(int position);
        void onEditClick(int position);
    }
    public SearchTrackListAdapter.ActionListener actionListener;

    public static class ViewHolder {
        public TextView nameText;
        public TextView artistText;

        public View playAllButton;
        public View editButton;
        public ListItemType itemType;
    }

    public SearchTrackListAdapter(Context ctx, List<? extends TrackListItem3> items) {
        this.context = ctx;
        this.items = items;
    }

    public void setSelectedPosition(int pos) {
    }
    public void setColorStateRes(int res) {
        this.colorStateRes = res;
    }

    public void setItems(List<? extends TrackListItem3> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Stores the query without requesting a redraw. Rows already on screen keep their old text
     * until they are bound again.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public int getCount() {
        // The count covers header, index, track and bottom rows, and items must not be null.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable across list changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        TrackListItem3 item = items.get(position);

        // A recycled row built for another type lacks the views this type needs, so it is dropped
        // and a new one is inflated below.
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();

            // a recycled view is only reused for the same item type
            if (item.type != holder.itemType) {
                convertView = null;
            }
        }

        if (convertView == null) {
            if (item.type == ListItemType.TOP) {
                view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.itemType = item.type;

                holder.playAllButton = view.findViewById(R.id.btn_playall);
                // Attached once per inflated header. The position comes from the tag at click
                // time, so a recycled header still reports its current position.
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int pos = (Integer)view.getTag();

                                if (actionListener != null) {
                                    actionListener.onPlayAllClick(pos);
                                }
                            }
                        });
                // The flag is checked only when a header is inflated, so a recycled header keeps
                // the visibility it had when it was built. INVISIBLE keeps the button's space in
                // the layout.
                if (AppContext.getInstance().mInOffCarMode) {
                    holder.playAllButton.setVisibility(View.INVISIBLE);
                }
                holder.editButton = view.findViewById(R.id.btn_edit);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int pos = (Integer)view.getTag();

                                if (actionListener != null) {
                                    actionListener.onEditClick(pos);
                                }
                            }
                        });
            } else if (item.type == ListItemType.INDEX) {
                view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.itemType = item.type;

                holder.nameText = (TextView)view.findViewById(R.id.text_name);
            } else if (item.type == ListItemType.CONTENT) {
                view = LayoutInflater.from(context).inflate(R.layout.device_search_tracklist_item_view, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.itemType = item.type;

                holder.nameText = (TextView)view.findViewById(R.id.text_name);
                holder.artistText = (TextView)view.findViewById(R.id.text_artist);
                holder.editButton = view.findViewById(R.id.btn_edit);
                // A focusable button inside a row would keep the row from receiving item clicks.
                holder.editButton.setFocusable(false);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int pos = (Integer)view.getTag();

                                if (actionListener != null) {
                                    actionListener.onEditClick(pos);
                                }
                            }
                        });
            } else if (item.type == ListItemType.BOTTOM) {
                view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.itemType = item.type;

                holder.nameText = (TextView)view.findViewById(R.id.text_name);
            }
        } else {
            view = convertView;
            // The type check above guarantees that this holder matches the item's type.
            holder = (ViewHolder)convertView.getTag();
        }

        if (item.type == ListItemType.TOP) {
            // The tags are rewritten on every bind because the click listeners read the position
            // from them and recycled rows move.
            holder.playAllButton.setTag(new Integer(position));
            holder.editButton.setTag(new Integer(position));
        } else if (item.type == ListItemType.INDEX) {
        } else if (item.type == ListItemType.CONTENT) {
            holder.editButton.setTag(new Integer(position));
        } else if (item.type == ListItemType.BOTTOM) {
        }

        if (item.type == ListItemType.TOP) {
        } else if (item.type == ListItemType.INDEX) {
            holder.nameText.setText(item.name);
        } else if (item.type == ListItemType.CONTENT) {
            // highlight the search query only when both query and color are set
            if (query != null && highlightColor != -1) {
                holder.nameText.setText(HighlightUtils.highlight(item.name, query, highlightColor));

                // The artist, the middle_dot string and the album are joined before highlighting,
                // so the query is matched against the whole joined line.
                String subtitle = item.artist + context.getResources().getString(R.string.middle_dot) + item.album;
                holder.artistText.setText(HighlightUtils.highlight(subtitle, query, highlightColor));
            } else {
                holder.nameText.setText(item.name);
                holder.artistText.setText(item.artist + context.getResources().getString(R.string.middle_dot) + item.album);
            }
        } else if (item.type == ListItemType.BOTTOM) {
            // The BOTTOM row uses the item's count, followed by the songs_unit string.
            holder.nameText.setText(item.count + context.getResources().getString(R.string.songs_unit));
        }

        // Applied on every bind to any row that has name text. TOP holders never set nameText, so
        // the null check skips them.
        if (this.colorStateRes != 0) {
            android.content.res.ColorStateList state = this.context.getResources().getColorStateList(this.colorStateRes);
            if (holder.nameText != null) {
                holder.nameText.setTextColor(state);
            }
        }


        return view;
    }

    /**
     * TOP and CONTENT rows respond to clicks. INDEX and BOTTOM return false, and any other type
     * defaults to enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        // disable a certain item of list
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

}
