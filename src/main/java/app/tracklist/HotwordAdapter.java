/*
 * Shows search hotwords as text rows; only items whose type is CONTENT are inflated and bound.
 * Each row's text view is cached in a holder kept as the view's tag. A recycled row is reused only
 * when its holder's type matches the item. The landscape flag decides which top-padding dimension
 * is applied, and changing it rebinds the visible rows.
 */
package app.tracklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.List;

public class HotwordAdapter extends IndexedListAdapter
{
	public Context context;
	/**
	 * Chooses between the portrait and the landscape top-padding dimension in getView.
	 */
	public boolean landscape = false;
	
	public List<? extends HotwordListItem> items;
	
	static public class HotwordViewHolder
	{
		public ListItemType type;
		
		public TextView hotwordText;
	}
	
	public HotwordAdapter(Context context, List<? extends HotwordListItem> items)
	{
		this.context = context;
		this.items = items;
	}
	
	public void setItems(List<? extends HotwordListItem> items)
	{
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	public void setLandscape(boolean landscape)
	{
		this.landscape = landscape;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		HotwordListItem item = items.get(position);
		HotwordViewHolder holder = null;
		if(view != null)
		{
			holder = (HotwordViewHolder)view.getTag();
			// A recycled row built for another type is discarded and rebuilt.
			if(item.type != holder.type)
			{
				view = null;
			}
		}
		
		if(view == null)
		{
			if(item.type == ListItemType.CONTENT)
			{
				view = LayoutInflater.from(context).inflate(R.layout.search_hotword_item_view, null);
				holder = new HotwordViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.hotwordText = (TextView)view.findViewById(R.id.hotword_tv);
			}
		}
		else
		{
			holder = (HotwordViewHolder)view.getTag();
		}
		
		if(item.type == ListItemType.CONTENT)
		{
			holder.hotwordText.setText(item.name);
			// Padding is set on every bind so a recycled row picks up the current orientation's
			// value; only the top edge gets padding, and the other three edges are set to 0.
			if(!landscape)
			{
				holder.hotwordText.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.search_hotword_item_padding_top), 0, 0);
			}
			else
			{
				holder.hotwordText.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.search_hotword_item_padding_top_landscape), 0, 0);				
			}
		}
		
		return view;
	}
}
