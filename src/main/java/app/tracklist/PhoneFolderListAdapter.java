/*
 * Builds list rows for PhoneFolderItem entries in four layouts chosen by item type: a TOP header
 * with play-all and edit buttons, INDEX labels, CONTENT folder rows with name, song count, path
 * and cover, and a BOTTOM row showing the folder count. getView reuses a recycled row only when
 * its holder's itemType matches. Otherwise it inflates a new row and caches its child views in a
 * ViewHolder, then writes positions into the button tags and binds the text. Button clicks read
 * the position back from the tag and pass it to the ActionListener when one is set.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public class PhoneFolderListAdapter extends IndexedListAdapter {

    public Context context;
    /**
     * Rows are looked up by position in this list, so header, index, folder and bottom entries all
     * share one index space.
     */
    public List<? extends PhoneFolderItem> items;

    public int colorStateRes = 0;

    static public interface ActionListener {
        void onPlayAllClick(int position);
        void onEditClick(int position);
    }
    public ActionListener actionListener;

    /**
     * Only the views for the row's itemType are filled in. itemType lets getView reject a recycled
     * row built for a different layout.
     */
    public static class ViewHolder {
        public TextView nameText;

        public TextView subCountText;
        public TextView pathText;
        public Button playAllButton;
        public View editButton;
        public ImageView coverImage;
        public ListItemType itemType;
    }

    public PhoneFolderListAdapter(Context ctx, List<? extends PhoneFolderItem> items) {
        this.context = ctx;
        this.items = items;
    }

    public void setSelectedPosition(int pos) {
    }

    /**
     * Stores the given list and asks the list view to rebind the visible rows.
     */
    public void setItems(List<? extends PhoneFolderItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public int getCount() {
        // The count covers every row type, and items must not be null.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever the list changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        PhoneFolderItem item = items.get(position);

        // A recycled row from another type lacks the views this type needs, so it is dropped and a
        // fresh row is inflated below.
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

                // The cast requires btn_playall in the header layout to be a Button; any other
                // view type throws ClassCastException here.
                holder.playAllButton = (Button)view.findViewById(R.id.btn_playall);
                // Attached once per inflated header. The position is read from the tag at click
                // time, so it stays correct after the row is recycled.
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int pos = (Integer)view.getTag();

                                if (actionListener != null) {
                                    actionListener.onPlayAllClick(pos);
                                }
                            }
                });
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
                view = LayoutInflater.from(context).inflate(R.layout.phone_folderlist_item_view, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.itemType = item.type;

                holder.nameText = (TextView)view.findViewById(R.id.text_name);
                holder.subCountText = (TextView)view.findViewById(R.id.text_sub_counts);
                holder.pathText = (TextView)view.findViewById(R.id.text_path);
                holder.coverImage = (ImageView)view.findViewById(R.id.img_cover);
                // The cast requires btn_edit in the folder layout to be an ImageButton. The field
                // itself only stores a View.
                holder.editButton = (ImageButton)view.findViewById(R.id.btn_edit);
                // A focusable button inside a row would take item clicks away from the row, so it
                // is made non-focusable.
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
            // The matching type was checked above, so this holder has the views this type needs.
            holder = (ViewHolder)convertView.getTag();
        }

        if (item.type == ListItemType.TOP) {
            // The tags are set on every bind because a recycled row may now be at a different
            // position, and the click listeners read the position from them.
            holder.playAllButton.setTag(new Integer(position));
            holder.editButton.setTag(new Integer(position));
        } else if (item.type == ListItemType.INDEX) {
        } else if (item.type == ListItemType.CONTENT) {
            // Folder rows always get a tag, so their edit button can be clicked on every row.
            holder.editButton.setTag(new Integer(position));
        } else if (item.type == ListItemType.BOTTOM) {
        }

        if (item.type == ListItemType.TOP) {
        } else if (item.type == ListItemType.INDEX) {
            holder.nameText.setText(item.name);
        } else if (item.type == ListItemType.CONTENT) {
            holder.nameText.setText(item.name);
            // The count is joined to the songs_unit string, so 12 songs shows 12 followed by that
            // unit text.
            holder.subCountText.setText(item.songCount + context.getResources().getString(R.string.songs_unit));
            holder.pathText.setText(item.path);
            holder.coverImage.setImageResource(item.coverRes);
        } else if (item.type == ListItemType.BOTTOM) {
            // The BOTTOM row shows folderCount, followed by the folders_unit string, in its name
            // text.
            holder.nameText.setText(item.folderCount + context.getResources().getString(R.string.folders_unit));
        }

        if (this.colorStateRes != 0) {
            android.content.res.ColorStateList state = this.context.getResources().getColorStateList(this.colorStateRes);
        }
        return view;
    }

    /**
     * TOP and CONTENT rows respond to clicks. INDEX and BOTTOM rows return false, and any other
     * type falls through to enabled.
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
