/*
 * Supplies the rows of a playlist list, where each row shows a name, an arrow marking the selected
 * row, and load, delete and rename buttons. A button click reads the row position stored in that
 * button's tag and forwards it to the OnButtonClickListener, if one is set. When newly inflated
 * rows are laid out, the width left after the three buttons is reported once to OnItemLayout.
 * refresh swaps in a new list and asks the view to redraw.
 */
package com.minelix.dms500;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.dms500phone.SortableListItemInfo;

import java.util.List;

public class PlaylistListAdapter extends AbsSortableListAdapter {
	public interface OnButtonClickListener {
		void onLoadClick(int position);

		void onDeleteClick(int position);

		void onRenameClick(int position);
	}

	/**
	 * Null until setOnButtonClickListener is called; clicks made while it is null do nothing.
	 */
	OnButtonClickListener mOnButtonClickListener;

	public interface OnItemLayout {
		/**
		 * 在 OnGlobalLayoutListener 中返回.
		 * 
		 * @param  width 
		 *            item 宽度减去各个Btn宽度后剩余的宽度.
		 */
		void onLayoutFinished(int width);
	}

	/**
	 * While this is null no width is reported and isFirst stays true, so a layout after it is set
	 * can still report.
	 */
	OnItemLayout mOnItemLayout = null;

	private List<SortableListItemInfo> list;
	private Context context;

	public PlaylistListAdapter(Context context, List<SortableListItemInfo> list) {
		this.context = context;
		this.list = list;
	}

	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		// Ids are row positions, so an item's id changes when rows are reordered or the list is
		// replaced.
		return position;
	}

	public void refresh(List<SortableListItemInfo> list)
	{
		// Keeps the passed list itself, not a copy, and then tells the attached view to ask for
		// its rows again.
		this.list = list;
		notifyDataSetChanged();
	}

	public void setOnButtonClickListener(OnButtonClickListener l) {
		mOnButtonClickListener = l;
	}

	public void setOnItemLayout(OnItemLayout l) {
		mOnItemLayout = l;
	}

	static class ViewHolder {
		TextView groupItem;
		TextView arrow;
		Button btnLoad;
		Button btnDelete;
		Button btnRename;
	}

	/**
	 * Position of the row that shows the arrow; it starts at 0, so the first row counts as
	 * selected until SetSelectedId is called.
	 */
	private int selectedid;
	/**
	 * A color state list resource id; 0, the starting value, means getView leaves text colors as
	 * they are.
	 */
	private int textcolorid;

	public void SetSelectedId(int id)
	{
		selectedid = id;
	}

	public int GetSelectedId()
	{
		return selectedid;
	}

	public void SetTextColor(int colorid)
	{
		textcolorid = colorid;
	}

	/**
	 * Shared by all rows, so after the first report no other row's layout calls onLayoutFinished.
	 */
	private boolean isFirst = true;

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Only a new view gets its holder and click listeners; a reused view keeps the ones set
		// when it was first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.playlistlist_item_view,
					null);
			holder = new ViewHolder();

			convertView.setTag(holder);
			holder.groupItem = (TextView) convertView
					.findViewById(R.id.groupItem);
			holder.arrow = (TextView) convertView.findViewById(R.id.arrow);
			holder.btnLoad = (Button) convertView.findViewById(R.id.btn_load);
			holder.btnLoad.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position is read at click time from the tag that getView sets on each
					// call, so a reused row reports the position it now shows.
					int position = (Integer) v.getTag();
					if (null != mOnButtonClickListener) {
						mOnButtonClickListener.onLoadClick(position);
					}
				}
			});
			holder.btnDelete = (Button) convertView
					.findViewById(R.id.btn_delete);
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (null != mOnButtonClickListener) {
						mOnButtonClickListener.onDeleteClick(position);
					}
				}
			});
			holder.btnRename = (Button) convertView
					.findViewById(R.id.btn_rename);
			holder.btnRename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					if (null != mOnButtonClickListener) {
						mOnButtonClickListener.onRenameClick(position);
					}
				}
			});

			final ViewHolder finalHolder = holder;
			final View finalConvertView = convertView;
			// The listener is never removed, so it runs on every layout of this row but acts only
			// while isFirst is true.
			convertView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (isFirst && null != mOnItemLayout) {
								isFirst = false;
								// For example, a 720-pixel row with three 120-pixel buttons
								// reports 360.
								int width = finalConvertView.getWidth()
										- finalHolder.btnLoad.getWidth()
										- finalHolder.btnDelete.getWidth()
										- finalHolder.btnRename.getWidth();
								mOnItemLayout.onLayoutFinished(width);
							}
						}
					});

		} else {
			
			holder = (ViewHolder) convertView.getTag();
		}

		holder.groupItem.setText(list.get(position).name);
		// Set on every call because a reused view's buttons still hold the position of the row
		// they showed before.
		holder.btnLoad.setTag(new Integer(position));
		holder.btnDelete.setTag(new Integer(position));
		holder.btnRename.setTag(new Integer(position));
		if (0 != textcolorid) {
			ColorStateList csl = context.getResources().getColorStateList(textcolorid);
            holder.groupItem.setTextColor(csl);
            holder.arrow.setTextColor(csl);
		}
		// The arrow shows only on the selected row, except that a first row named like the playall
		// string never shows it; for example, with selectedid 0 and row 0 named that way, no row
		// shows the arrow.
		if ((position != selectedid)
				|| ((position == 0) && (0 == list
						.get(position).name
						.compareTo(context.getResources().getString(
								R.string.playall)))))
		{ 
			holder.arrow.setVisibility(View.GONE);
		}
		else
		{
			holder.arrow.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
