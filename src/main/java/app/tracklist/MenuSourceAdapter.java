/*
 * Shows each MenuSourceFragment.SourceEntry as one text row with the entry's title, enabled state
 * and optional left icon. All rows share one layout, so a recycled view is reused without a type
 * check. Only its text, enabled flag and compound drawable are rebound.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.fragment.MenuSourceFragment;

import java.util.List;

public class MenuSourceAdapter extends BaseAdapter
{
	public static class MenuSourceViewHolder
	{

		public TextView label;

	}

	public Context context;

	public List<MenuSourceFragment.SourceEntry> items;


	public MenuSourceAdapter(Context context, List<MenuSourceFragment.SourceEntry> items)
	{
		this.context = context;
		this.items = items;
	}



	public int getCount()
	{
		return this.items.size();
	}

	public Object getItem(int arg0)
	{
		return this.items.get(arg0);
	}


	public long getItemId(int arg0)
	{
		return arg0;
	}


	public View getView(final int position, View convertView, ViewGroup parent)
	{

		MenuSourceViewHolder holder = null;

		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.menu_source_list_item_view, null);
			holder = new MenuSourceViewHolder();
			convertView.setTag(holder);

			// 查找控件
			holder.label = (TextView)convertView.findViewById(R.id.groupItem);

		}
		else
		{

			holder = (MenuSourceViewHolder)convertView.getTag();

		}

		// 更新数据

		holder.label.setText(this.items.get(position).title);
		// A disabled entry is still listed; only the label's enabled state changes.
		holder.label.setEnabled(this.items.get(position).enabled);



		// An iconResId of 0 means no icon is set, and the label's compound drawable is cleared.
		if (this.items.get(position).iconResId != 0)
		{

			holder.label.setCompoundDrawablesWithIntrinsicBounds( context.getResources().getDrawable(this.items.get(position).iconResId), null, null, null);
			// The padding is set only when an icon is present.
			holder.label.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.source_icon_dim));
		}
		else
		{
			// Clearing the drawable matters for recycled views, which may still carry the previous
			// entry's icon.
			holder.label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}


		return convertView;

	}
}
