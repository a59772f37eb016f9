/*
 * Turns a list of DeviceListItem entries into list-view rows of four kinds, each with its own
 * layout: a TOP header with play-all and edit buttons and an update spinner, INDEX labels, CONTENT
 * folder rows, and BOTTOM rows. getView reuses a recycled row only when its holder records the
 * same item type; otherwise it inflates a new one, and then binds the row by type. The update
 * display depends on shared fields: setUpdating and setStat store state and request a redraw, and
 * binding the TOP row then starts or stops one shared ObjectAnimator. Button clicks read the row
 * position from the button's tag, which every bind rewrites, and pass it to the ActionListener if
 * one is set.
 */
package app.tracklist;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.library.mpd.data.Stat;

import java.util.List;

import com.minelix.ams501.util.AppLog;

public class DeviceFolderListAdapter extends IndexedListAdapter {

    public Context context;
    public List<? extends DeviceListItem> items;

    public int colorStateRes = 0;
    /**
     * The single animator for the spinner. startRotation cancels and replaces it, and stopRotation
     * ends and clears it, so no more than one animator is kept at a time.
     */
    public ObjectAnimator rotateAnimator;
    /**
     * Last angle the running animator reported, in degrees. startRotation begins the next turn
     * from here, so a restarted spinner continues from where it was: at 90 it animates from 90 to
     * 450.
     */
    public float rotation;
    /**
     * While true, the TOP row shows the spinner and hides the tips view.
     */
    public boolean updating = false;
    /**
     * Supplies the song count shown while updating. It is cleared when updating turns off, so the
     * next update starts with empty progress text until setStat is called.
     */
    public Stat stat;

    /**
     * Both callbacks receive the adapter position stored in the tag of the clicked button.
     */
    static public interface ActionListener {
        void onPlayAllClick(int position);
        void onEditClick(int position);
    }
    public ActionListener actionListener;

    /**
     * Caches the child views of one inflated row. Only the fields used by its itemType are filled
     * and the others stay null. itemType decides whether the row can be recycled for a given item.
     */
    public static class ViewHolder {
        public TextView nameText;
        public TextView artistText;

        public TextView progressText;
        public View rotateView;
        public View tipsView;
        public View playAllButton;
        public View editButton;
        public ImageView coverImage;
        public ListItemType itemType;
    }

    public DeviceFolderListAdapter(Context ctx, List<? extends DeviceListItem> items) {
        this.context = ctx;
        this.items = items;
    }

    public void setSelectedPosition(int pos) {
    }

    /**
     * Stores the given list reference and makes the list view call getView again for the visible
     * rows.
     */
    public void setItems(List<? extends DeviceListItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Turning the flag off also drops stat, so the song count from an earlier update is not shown
     * again.
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;

        if (!updating) {
            stat = null;
        }

        this.notifyDataSetChanged();
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public int getCount() {
        // The count includes the header, index and bottom rows, not just folders, and items must
        // not be null.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids change whenever rows are inserted or removed.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        DeviceListItem item = items.get(position);

        // The holder tells which layout the recycled row was built from. A row built for another
        // type lacks the views this type needs, so it is dropped and a new one is inflated below.
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();

            // a recycled view is only reused for the same item type
            if (item.type != holder.itemType) {
                convertView = null;
            }
        }

        if (convertView == null) {
            if (item.type == ListItemType.TOP) {
                // Inflated with no parent, so the layout root's own layout parameters are not
                // applied; the list view sets them when it adds the row.
                view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.itemType = item.type;

                holder.rotateView = view.findViewById(R.id.rotate);
                holder.progressText = (TextView)view.findViewById(R.id.txt_update_progress);
                holder.tipsView = view.findViewById(R.id.txt_tips);
                holder.playAllButton = view.findViewById(R.id.btn_playall);
                // The listener is attached once per inflated view and reads the position from the
                // tag at click time, so it stays correct after the row is recycled at another
                // position.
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
                view = LayoutInflater.from(context).inflate(R.layout.device_folderlist_item_view, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.itemType = item.type;

                holder.nameText = (TextView)view.findViewById(R.id.text_name);
                holder.artistText = (TextView)view.findViewById(R.id.text_artist);
                holder.coverImage = (ImageView)view.findViewById(R.id.img_cover);
                holder.editButton = view.findViewById(R.id.btn_edit);
                // A focusable button inside a list row stops the row itself from receiving item
                // clicks, so the button is made non-focusable.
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
            // The holder from the recycled row already matches this item's type, because a
            // mismatched row was set to null above.
            holder = (ViewHolder)convertView.getTag();
        }

        if (item.type == ListItemType.TOP) {
            // Tags are rewritten on every bind because a recycled TOP row may now be at a
            // different position.
            holder.playAllButton.setTag(new Integer(position));
            holder.editButton.setTag(new Integer(position));

            if (updating) {
                holder.rotateView.setVisibility(View.VISIBLE);
                holder.tipsView.setVisibility(View.GONE);
                // Each bind while updating restarts the animator from the saved angle. Redraws
                // caused by setStat therefore keep the spinner turning without jumping back.
                startRotation(holder.rotateView);
                if (GlobalConfig.showUpdateProgress) {
                    holder.progressText.setVisibility(View.VISIBLE);
                    // Until setStat is first called, the text stays empty. After that, a songs
                    // value of 120 shows "(120 Songs)".
                    if (this.stat == null) {
                        holder.progressText.setText("");
                    } else {
                        holder.progressText.setText(String.format("(%d Songs)", this.stat.songs));
                    }
                }
            } else {
                holder.rotateView.setVisibility(View.GONE);
                holder.tipsView.setVisibility(View.VISIBLE);
                // Ends the spinner and resets the saved angle, so the next update starts its turn
                // from 0.
                stopRotation();
                // progressText is only touched when showUpdateProgress is on; otherwise its visibility
                // comes from the layout.
                if (GlobalConfig.showUpdateProgress) {
                    holder.progressText.setVisibility(View.GONE);
                }
            }

        } else if (item.type == ListItemType.INDEX) {
        } else if (item.type == ListItemType.CONTENT) {
            // The root folder row gets no position tag. Its edit button is hidden further down, so
            // it is never clicked.
            if (!item.path.equals("/")) {
                holder.editButton.setTag(new Integer(position));
            }
        } else if (item.type == ListItemType.BOTTOM) {
        }

        if (item.type == ListItemType.TOP) {
            // The header's edit button follows the item's editable flag, which the boolean
            // DeviceListItem constructor sets.
            if (!item.editable) {
                holder.editButton.setVisibility(View.GONE);
            } else {
                holder.editButton.setVisibility(View.VISIBLE);
            }
        } else if (item.type == ListItemType.INDEX) {
            holder.nameText.setText(item.name);
        } else if (item.type == ListItemType.CONTENT) {
            // With an artist, the second line shows the artist, the middle_dot string and the
            // album, for example "A", the dot and "B". Without an artist, the second line is
            // hidden.
            if (item.artist != null) {
                AppLog.log("DEVICE", "+info.artist = " + item.artist);
                holder.artistText.setVisibility(View.VISIBLE);
                holder.artistText.setText(item.artist + context.getResources().getString(R.string.middle_dot) + item.album);
            } else {
                holder.nameText.setText(item.name);
                holder.artistText.setVisibility(View.GONE);
            }
            holder.nameText.setText(item.name);
            // coverRes is a resource id that setImageResource loads.
            holder.coverImage.setImageResource(item.coverRes);

            // the root folder is never editable
            if (item.path.equals("/") || !item.editable) {
                holder.editButton.setVisibility(View.GONE);
            } else {
                holder.editButton.setVisibility(View.VISIBLE);
            }
        } else if (item.type == ListItemType.BOTTOM) {
        }

        if (this.colorStateRes != 0) {
            android.content.res.ColorStateList state = this.context.getResources().getColorStateList(this.colorStateRes);
        }
        return view;
    }

    /**
     * Only TOP and CONTENT rows respond to clicks. INDEX and BOTTOM return false, and any other
     * type defaults to enabled.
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

    /**
     * Ignores a null view. Otherwise it turns v one full turn per second, repeating forever at
     * constant speed from the saved angle. The update listener writes each animated value back
     * into rotation, and the next restart reads it from there.
     */
    public void startRotation(View v) {
        if (v == null) {
            return;
        }

        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }

        rotateAnimator = ObjectAnimator.ofFloat(v, "rotation", rotation, 360+rotation);
        rotateAnimator.setDuration(1000);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                DeviceFolderListAdapter.this.rotation = (float) animation.getAnimatedValue();
            }
        });
        rotateAnimator.start();
    }

    public void stopRotation() {
        if (rotateAnimator == null) {
            return;
        }

        // The range is reset to 0–360 before end(), so the animator finishes at 360, which looks
        // the same as 0. The animator is then discarded and the saved angle is zeroed.
        rotateAnimator.setFloatValues(0.f, 360.f);
        rotateAnimator.end();
        rotateAnimator = null;
        rotation = 0.f;
    }

    /**
     * The new count appears only on the TOP row, only while updating is true, and only when
     * GlobalConfig.showUpdateProgress is on.
     */
    public void setStat(Stat stat) {
        this.stat = stat;
        this.notifyDataSetChanged();
    }

}
