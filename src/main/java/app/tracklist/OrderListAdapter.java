/*
 * Binds a list of OrderItem rows to four layouts chosen by each item's type: a TOP header with
 * play-all and edit buttons, INDEX and BOTTOM label rows, and CONTENT rows showing one multi-line
 * order summary. getView reuses a recycled view only when its holder's type matches the item, and
 * otherwise inflates the matching layout. Header button clicks go to the optional
 * OrderActionListener with the row position stored on the button. Subclasses supply the footer
 * text through getBottomText, and an optional color resource recolors the row's text view on every
 * bind.
 */
package app.tracklist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.minelix.dms500phone.upnp.utils.StringUtils;

/**
 * Subclasses must implement getBottomText.
 */
public abstract class OrderListAdapter extends IndexedListAdapter {

    public static class OrderViewHolder {
        public ListItemType type;
        public TextView textView;
        public Button playAllButton;
        public Button editButton;
    }

    public interface OrderActionListener {
        void onPlayAllClick(int id);

        void onEditClick(int id);
    }

    /**
     * May stay null; button clicks are then ignored.
     */
    public OrderActionListener listener;
    public Context context;
    /**
     * Must be non-null before the list asks for its count, since getCount calls size() on it
     * directly.
     */
    public List<? extends OrderItem> items = null;

    /**
     * Zero keeps the layout's own text colors; any other value is read as a color state list
     * resource.
     */
    public int textColorRes = 0;

    public void setTextColorRes(int textColorRes) {
        this.textColorRes = textColorRes;
    }

    /**
     * Receives the BOTTOM item's count and returns the footer label.
     */
    public abstract String getBottomText(int count);

    /**
     * Swaps the list reference and notifies so visible rows rebind; the list is not copied here.
     */
    public void setItems(List<? extends OrderItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Accepted for call compatibility but ignored; order rows show no cover.
     */
    public void setDefaultCover(Drawable cover) {
        // Do nothing
    }

    public void setListener(OrderActionListener listener) {
        this.listener = listener;
    }

    public OrderListAdapter(Context context, List<? extends OrderItem> items) {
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
        // Uses the position as id, so an id belongs to a slot, not to an order.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // INDEX and BOTTOM rows cannot be clicked; TOP, CONTENT and any other type can.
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
        OrderViewHolder holder = null;
        OrderItem item = items.get(i);
        if (view != null) {
            holder = (OrderViewHolder) view.getTag();
            // A view made for another row type has other child views, so it is dropped and a new
            // layout is inflated.
            if (item.type != holder.type) {
                view = null;
            }
        }
        if (view == null) {
            if (item.type == ListItemType.TOP) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.tracklist_item_top_view, null);
                holder = new OrderViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.playAllButton = (Button) view.findViewById(R.id.btn_playall);
                // Created once per inflated view; the position comes from the button's tag, so the
                // handler stays correct after recycling.
                holder.playAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = (Integer) view.getTag();
                        if (listener != null) {
                            listener.onPlayAllClick(id);
                        }
                    }
                });
                holder.editButton = (Button) view.findViewById(R.id.btn_edit);
                // Keeps the button from taking focus so the row itself still gets item clicks.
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
                holder = new OrderViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.textView = (TextView) view.findViewById(R.id.text_name);
            } else if (item.type == ListItemType.CONTENT) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.hifi_renewrecordlist_item_view, null);
                holder = new OrderViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.textView = (TextView)view.findViewById(R.id.text_name);
            } else if (item.type == ListItemType.BOTTOM) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.tracklist_item_bottom_view, null);
                holder = new OrderViewHolder();
                view.setTag(holder);
                holder.type = item.type;
                holder.textView = (TextView)view.findViewById(R.id.text_name);
            }
        } else {
            holder = (OrderViewHolder) view.getTag();
        }

        if (item.type == ListItemType.TOP) {
            // Refreshed on every bind because a recycled header may now sit at another position.
            holder.playAllButton.setTag(Integer.valueOf(i));
            holder.editButton.setTag(Integer.valueOf(i));
        }

        if (item.type == ListItemType.TOP) {
        } else if (item.type == ListItemType.INDEX) {
            holder.textView.setText(item.name);
        } else if (item.type == ListItemType.CONTENT) {
            {
                // Each present field adds one "label：value" line; null text and zero numbers are
                // left out.
                String text = "";
                if (item.orderNumber != null) {
                    text += context.getString(R.string.order_number)
                            + "：" + item.orderNumber + "\n";
                }
                if (item.productName != null) {
                    text += context.getString(R.string.product_name)
                            + "：\t" + item.productName + "\n";
                }
                if (item.productDetail != null) {
                    text += context.getString(R.string.product_detail)
                            + "：\t" + item.productDetail + "\n";
                }
                if (item.payTime != 0) {
                    // payTime is in seconds
                    text += context.getString(R.string.pay_time)
                            + "：\t" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(item.payTime * 1000)) + "\n";
                }
                // Unlike payTime this is not scaled by 1000.
                if (item.renewalTime != 0) {
                    text += context.getString(R.string.renewal_time)
                            + "：\t" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(item.renewalTime)) + "\n";
                }
                // Appended as a double, so a price of 30 shows as "30.0".
                if (item.price != 0) {
                    text += context.getString(R.string.price)
                            + "：\t" + item.price + "\n";
                }
                if (item.status != null) {
                    String status = item.status;
                    // Only the exact value "ok" is replaced by the localized success text; other
                    // statuses show as stored.
                    if (StringUtils.isEqual(status, "ok")) {
                        status = context.getString(R.string.success);
                    }
                    text += context.getString(R.string.status)
                            + "：\t" + status + "\n";
                }
                // attempts are hidden only for a successful order tried once or not counted
                if (!StringUtils.isEqual(item.status, "ok") || (item.attemptCount != 1 && item.attemptCount != 0)) {
                    // Shown, for example, for status "ok" with 2 attempts, or for any other status
                    // even with 0 attempts.
                    text += context.getString(R.string.number_of_attempts)
                            + "：\t" + item.attemptCount + "\n";
                }
                holder.textView.setText(text);
            }
        } else if (item.type == ListItemType.BOTTOM) {
            // The footer text comes from the subclass, given the BOTTOM item's count.
            holder.textView.setText(getBottomText(item.count));
        }

        // Applied on each bind so recycled rows also take the current color; rows without a text
        // view are skipped.
        if (textColorRes != 0) {
            Resources resources = context.getResources();
            if (holder.textView != null) {
                holder.textView.setTextColor(resources.getColorStateList(textColorRes));
            }
        }

        return view;
    }
}
