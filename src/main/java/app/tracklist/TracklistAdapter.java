/*
 * Binds track items to header, group heading, track and song-count footer rows, choosing the
 * layout from each item's type and reusing a recycled row only when its cached holder matches that
 * type. The header also shows library update state. While updating is set, it spins a rotate view
 * through one shared animator and may show a song count from the latest stat; otherwise it shows
 * tips and stops the animation. setUpdating and setStat rebind the visible rows, so during an
 * update each rebind of the header runs startRotation again. Button taps reach the action listener
 * with the row position stored in the button's tag.
 */
package app.tracklist;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;
import com.minelix.ams501.util.GlobalConfig;
import com.minelix.library.mpd.data.Stat;

import java.util.List;

public class TracklistAdapter extends IndexedListAdapter
{
	public Context context;
	
	/**
	 * Rows in display order; positions passed to getView, isEnabled and the listener are indices
	 * into this list.
	 */
	public List<? extends TrackListItem4> items;
	
	/**
	 * Cached child views of one row; header-only views (play-all, rotate, tips, progress) stay
	 * null for every other row type.
	 */
	static public class TracklistViewHolder
	{
		public ListItemType type;
		
		public TextView title;
		
		public TextView artist;
		
		public View playAllButton;
		public View editButton;
		public View rotateView;
		public View tipsView;
		public TextView progressText;
	}
	
	/**
	 * Color state list resource applied to titles and artists; 0 keeps the layout colors.
	 */
	public int textColorRes;
	
	/**
	 * Latest status; its songs count feeds the header progress text, and while it is null that
	 * text is empty.
	 */
	public Stat stat;
	
	/**
	 * When true, the header shows the spinning view instead of the tips.
	 */
	public boolean updating = false;
	
	public TracklistActionListener actionListener;
	
	public TracklistAdapter(Context context, List<? extends TrackListItem4> items)
	{
		this.context = context;
		this.items = items;
	}
	
	public void setPosition(int position)
	{
	}
	
	public void setTextColorRes(int resId)
	{
		textColorRes = resId;
	}
	
	public void setItems(List<? extends TrackListItem4> items)
	{
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	public void setUpdating(boolean updating)
	{
		this.updating = updating;
		this.notifyDataSetChanged();
	}
	
	public void setActionListener(TracklistActionListener actionListener)
	{
		this.actionListener = actionListener;
	}
	
	public void setStat(Stat stat)
	{
		this.stat = stat;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		TrackListItem4 item = items.get(position);
		TracklistViewHolder holder = null;
		if(view != null)
		{
			holder = (TracklistViewHolder)view.getTag();
			// A recycled row of another type has the wrong layout, so it is dropped and inflated
			// anew.
			if(item.type != holder.type)
			{
				view = null;
			}
		}
		
		if(view == null)
		{
			if(item.type == ListItemType.TOP)
			{
				view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);
				holder = new TracklistViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.playAllButton = view.findViewById(R.id.btn_playall);
				// Taps use the position that the bind step stored in the tag, not the position the
				// row was first inflated for.
				holder.playAllButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer)v.getTag();
						if(actionListener != null)
						{
							actionListener.onPlayAllClick(position);
						}
					}
				});
				
				holder.rotateView = view.findViewById(R.id.rotate);
				holder.progressText = (TextView)view.findViewById(R.id.txt_update_progress);
				holder.tipsView = view.findViewById(R.id.txt_tips);
				holder.editButton = view.findViewById(R.id.btn_edit);
				holder.editButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer)v.getTag();
						if(actionListener != null)
						{
							actionListener.onEditClick(position);
						}
					}
				});
			}
			else if(item.type == ListItemType.INDEX)
			{
				view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);
				holder = new TracklistViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
			}
			else if(item.type == ListItemType.CONTENT)
			{
				view = LayoutInflater.from(context).inflate(R.layout.device_tracklist_item_view, null);
				holder = new TracklistViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
				holder.artist = (TextView)view.findViewById(R.id.text_artist);
				
				holder.editButton = view.findViewById(R.id.btn_edit);
				// Non-focusable so the row itself still receives list item clicks.
				holder.editButton.setFocusable(false);
				holder.editButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int position = (Integer)v.getTag();
						if(actionListener != null)
						{
							actionListener.onEditClick(position);
						}
					}
				});
			}
			else if(item.type == ListItemType.BOTTOM)
			{
				view = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);
				holder = new TracklistViewHolder();
				view.setTag(holder);
				
				holder.type = item.type;
				
				holder.title = (TextView)view.findViewById(R.id.text_name);
			}
		}
		else
		{
			holder = (TracklistViewHolder)view.getTag();
		}
		
		// Position tags are refreshed on every bind, since a recycled header or track row may now
		// stand at another index.
		if(item.type == ListItemType.TOP)
		{
			holder.playAllButton.setTag(new Integer(position));
			holder.editButton.setTag(new Integer(position));
			
			if(updating)
			{
				// Making the tips GONE lets the spinner take their space; the progress text is
				// touched only when the global config flag allows it.
				holder.rotateView.setVisibility(View.VISIBLE);
				holder.tipsView.setVisibility(View.GONE);
				// Each bind during an update restarts the animator on this view from the last
				// recorded angle, so a rebind continues the spin instead of jumping back.
				startRotation(holder.rotateView);
				
				if(GlobalConfig.showUpdateProgress)
				{
					holder.progressText.setVisibility(View.VISIBLE);
					if(stat == null)
					{
						holder.progressText.setText("");
					}
					else
					{
						// e.g. stat.songs of 1520 gives "(1520 Songs)".
						holder.progressText.setText(String.format("(%d Songs)", stat.songs));
					}
				}
			}
			else
			{
				holder.rotateView.setVisibility(View.GONE);
				holder.tipsView.setVisibility(View.VISIBLE);
				
				if(GlobalConfig.showUpdateProgress)
				{
					holder.progressText.setVisibility(View.GONE);
				}
				// Also runs when nothing is spinning; stopRotation then returns at once.
				stopRotation();
			}
		}
		else if(item.type == ListItemType.INDEX)
		{
		}
		else if(item.type == ListItemType.CONTENT)
		{
			holder.editButton.setTag(new Integer(position));
		}
		else if(item.type == ListItemType.BOTTOM)
		{
		}
		
		if(item.type == ListItemType.TOP)
		{
		}
		else if(item.type == ListItemType.INDEX)
		{
			holder.title.setText(item.name);
		}
		else if(item.type == ListItemType.CONTENT)
		{
			holder.title.setText(item.name);
			// The subtitle is the artist, the middle-dot string and then the album.
			holder.artist.setText(item.artist + context.getResources().getString(R.string.middle_dot) + item.album);
		}
		else if(item.type == ListItemType.BOTTOM)
		{
			// Footer text is the song count followed by the unit string, e.g. 25 becomes "25" plus
			// the unit.
			holder.title.setText(""+item.songCount + context.getResources().getString(R.string.songs_unit));
		}
		
		// Header holders have no title or artist, hence the checks on each view.
		if(textColorRes != 0 && holder != null)
		{
			// The color state list is applied to the row's text views
			ColorStateList colors = context.getResources().getColorStateList(textColorRes);
			if(holder.title != null)
			{
				holder.title.setTextColor(colors);
			}
			if(holder.artist != null)
			{
				holder.artist.setTextColor(colors);
			}
		}
		
		return view;
	}
	
	public static interface TracklistActionListener
	{
		void onEditClick(int position);
		
		void onPlayAllClick(int position);
	}
	
	/**
	 * Last angle reported by the animator, used as the start angle for the next startRotation;
	 * stopRotation resets it to 0.
	 */
	public float rotation;
	/**
	 * The single running animator; only one view spins at a time, because a new start cancels this
	 * one first.
	 */
	public ObjectAnimator rotateAnimator;
	public void startRotation(View view)
	{
		if(view == null)
		{
			return;
		}
		if(rotateAnimator != null)
		{
			rotateAnimator.cancel();
		}
		// One full turn from the current angle each second, e.g. from 90 to 450 degrees, linear
		// and repeating without end.
		rotateAnimator = ObjectAnimator.ofFloat(view, "rotation", rotation, rotation + 360);
		rotateAnimator.setDuration(1000);
		rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
		rotateAnimator.setInterpolator(new LinearInterpolator());
		rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				// Recording the angle on every frame is what lets a restart resume where the spin
				// left off.
				rotation = (Float) animation.getAnimatedValue();
			}
		});
		rotateAnimator.start();
	}
	
	public void stopRotation()
	{
		if(rotateAnimator == null)
		{
			return;
		}
		// Retargeted to 0 to 360 before end(), which jumps the view to the end value 360, the same
		// look as 0; the saved angle is then cleared to match.
		rotateAnimator.setFloatValues(0, 360);
		rotateAnimator.end();
		rotateAnimator = null;
		rotation = 0;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Header and track rows are clickable, headings and footers are not, and any other type
		// defaults to clickable.
		ListItemType type = items.get(position).type;
		if(type == ListItemType.TOP)
		{
			return true;
		}
		else if(type == ListItemType.INDEX)
		{
			return false;
		}
		else if(type == ListItemType.CONTENT)
		{
			return true;
		}
		else if(type == ListItemType.BOTTOM)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
