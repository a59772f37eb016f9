/*
 * Shows search history entries, each with a delete button, plus a bottom row with a clear-all
 * button. getView inflates a layout for the item's type and keeps the child views in a ViewHolder
 * set as the row's tag. On every call it binds the entry text and the delete button's position
 * tag. Delete and clear-all taps go to the HistoryClickListener.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public class SearchHistoryAdapter extends IndexedListAdapter {


	public interface HistoryClickListener {

		public void onClearAll();

		public void onDeleteItem(int index);
	}

	public static class ViewHolder {
		public ListItemType type;
		public TextView contentView;//Text显示项目
		public ImageButton deleteButton;
		public Button clearAllButton;
	}

	public Context context;
	public List<? extends BottomListItem> items;
	public HistoryClickListener listener;

	public SearchHistoryAdapter(Context context, List<? extends BottomListItem> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Keeps the caller's list reference itself, which the clear-all fallback later empties in
	 * place.
	 */
	public void setItems(List<? extends BottomListItem> items) {
		this.items = items;

		notifyDataSetChanged();
	}

	public void setListener(HistoryClickListener listener) {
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
		return 0;
	}


	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ListItem item = items.get(index);
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// A recycled row of another type lacks the needed child views, so a new row is
			// inflated instead.
			if(item.type != holder.type) {//无法复用
				convertView = null;
			}
		}
		if (convertView == null) {
			if(item.type == ListItemType.CONTENT) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.search_history_item_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.type = item.type;
				holder.contentView = (TextView) convertView.findViewById(R.id.history_content_tv);//Text显示项目
				holder.deleteButton = (ImageButton)convertView.findViewById(R.id.history_delete_btn);
				if(listener != null){
					holder.deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (Integer)v.getTag();
							if(listener != null) {
								listener.onDeleteItem(position);
							}
						}
					});
				}
				// An unfocusable delete button leaves the row itself able to receive list item
				// clicks.
				holder.deleteButton.setFocusable(false);
			}

			if(item.type == ListItemType.BOTTOM){
				convertView = LayoutInflater.from(context).inflate(
						R.layout.search_history_bottom_view, null);

				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.clearAllButton = (Button) convertView.findViewById(R.id.histroy_clearall_btn);
				holder.clearAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With a listener set, clearing is left to the caller; without one, the
						// adapter empties the backing list itself, which needs a list that
						// supports clear, and then refreshes.
						if(listener != null){
							listener.onClearAll();
						}
						else {
							SearchHistoryAdapter.this.items.clear();
							SearchHistoryAdapter.this.notifyDataSetChanged();
						}
					}
				});
			}
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}//convertView != null

		if(item.type == ListItemType.CONTENT){
			// Stored on every bind so a recycled row's delete button reports the current index.
			holder.deleteButton.setTag(new Integer(index));
			holder.contentView.setText(item.name);
		}

		return convertView;
	}
}
