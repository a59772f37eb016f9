/*
 * Binds AlbumItem rows to list views in four layouts chosen by item type, and leaves the BOTTOM
 * label text to subclasses through formatLabel. getView recycles a view only when its cached
 * ItemViewHolder has the same type; otherwise it inflates that type's layout and fills a new
 * holder. Content rows show name, artist, grade, category, publish date and a cover. When there is
 * no cover, they fall back to placeholderDrawable and call onCoverMissing. On content rows, a
 * layout listener attached once per view keeps the title width matched to the row's measured
 * width.
 */
package app.tracklist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.adapter.ListItemType;

import java.util.Date;
import java.util.List;

public abstract class TrackAdapter extends IndexedListAdapter {
	
	/**
	 * Receives taps on TOP-row buttons, reported by row position, plus a notice on each bind of a
	 * content row that has no cover.
	 */
	public static interface ActionListener {
        public void onEditClick(int indexClicked);
		public void onPlayAllClick(int indexClicked);
        public void onCoverMissing(int itemIndex);
    };

    /**
     * The list is kept by reference; tint, placeholder and listener start unset and are given
     * through the setters.
     */
    public TrackAdapter(Context context, List<? extends AlbumItem> items) {
        this.context = context;
        this.items = items;
    }
    
  //utility
    public abstract String formatLabel(int count);
    
    /**
     * Lets the layout listener created in getView reach this adapter's context.
     */
    public static Context contextOf(TrackAdapter adapter) {
        return adapter.context;
    }
    
    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }
    
    // #region properties
    public Context context;
    public List<? extends AlbumItem> items;
    
    /**
     * Resource id of a color state list applied to row titles; 0 leaves the layout's colors.
     */
    public int tintColor;

    /**
     * Shown in content rows whose item has no cover; null clears the image instead.
     */
    public Drawable placeholderDrawable;
    public void setPlaceholderDrawable(Drawable placeholderDrawable) {
        this.placeholderDrawable = placeholderDrawable;
    }
    
    public void setItems(List<? extends AlbumItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
    
    public ActionListener itemListener;
    public void setItemListener(ActionListener listener) {
        itemListener = listener;
    }
    
    //#endregion

    // #region BaseAdapter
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AlbumItem item = items.get(position);
        
        View returnedView = convertView;
        ItemViewHolder viewHolder = null;
        
        // recycle
        if (null != convertView) {
        	viewHolder = (ItemViewHolder) convertView.getTag();
            // A view recycled from another row type lacks this type's child views, so it is
            // discarded and a new one inflated.
            if (item.type != viewHolder.type) {
                returnedView = null;
            }
        }

        // new
        if (null == returnedView) {
            switch (item.type) {
			case TOP:
				returnedView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_top_view, null);
				viewHolder = new ItemViewHolder();
				returnedView.setTag(viewHolder);
				viewHolder.type = item.type;

				viewHolder.playAllButton = (Button) returnedView
						.findViewById(R.id.btn_playall);
				viewHolder.playAllButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						if (itemListener != null) {
							itemListener.onPlayAllClick(index);
						}
					}
				});
				viewHolder.editButton = (Button) returnedView
						.findViewById(R.id.btn_edit);
				// A focusable button inside a list row keeps the row itself from taking item
				// clicks and focus, so this one is made non-focusable.
				viewHolder.editButton.setFocusable(false);
				viewHolder.editButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						if (itemListener != null) {
							itemListener.onEditClick(index);
						}
					}
				});
				break;
			case INDEX:
				returnedView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_index_view, null);
				viewHolder = new ItemViewHolder();
				returnedView.setTag(viewHolder);
				viewHolder.type = item.type;

				viewHolder.title = (TextView) returnedView
						.findViewById(R.id.text_name);
				break;
			case CONTENT:
				returnedView = LayoutInflater.from(context).inflate(
						R.layout.allsearch_albumlist_item_view, null);
				viewHolder = new ItemViewHolder();
				returnedView.setTag(viewHolder);
				viewHolder.type = item.type;

				viewHolder.title = (TextView) returnedView
						.findViewById(R.id.text_name);
				viewHolder.coverImage = (ImageView) returnedView
						.findViewById(R.id.img_cover);
				viewHolder.sourceImage = (ImageView) returnedView
						.findViewById(R.id.img_src);
				viewHolder.artist = (TextView) returnedView
						.findViewById(R.id.text_artist);
				viewHolder.grade = (TextView) returnedView
						.findViewById(R.id.text_grade);
				viewHolder.category = (TextView) returnedView
						.findViewById(R.id.text_category);
				viewHolder.publishDate = (TextView) returnedView
						.findViewById(R.id.text_gmt_publish);
				break;
			case BOTTOM:
				returnedView = LayoutInflater.from(context).inflate(
						R.layout.tracklist_item_bottom_view, null);
				viewHolder = new ItemViewHolder();
				returnedView.setTag(viewHolder);
				viewHolder.type = item.type;

				viewHolder.title = (TextView) returnedView
						.findViewById(R.id.text_name);
				break;
			default:
				break;
			}
        } else {
        	viewHolder = (ItemViewHolder) returnedView.getTag();
        }

        // Only TOP rows carry a position, since only their buttons report clicks. The tag is
        // refreshed each bind because the view may have served another row.
        switch (item.type) {
		case TOP:
			viewHolder.playAllButton.setTag(new Integer(position));
			viewHolder.editButton.setTag(new Integer(position));
			break;
		case INDEX:
			break;
		case CONTENT:
			break;
		case BOTTOM:
			break;
		default:
			break;
		}
        
        // update as needed
        switch (item.type) {
		case TOP:
			break;
		case INDEX:
			viewHolder.title.setText(item.name);
			break;
		case CONTENT:
			// An imageResId of 0 or less leaves whatever source icon the layout or a recycled row
			// already shows.
			if (item.imageResId > 0) {
				viewHolder.sourceImage.setImageResource(item.imageResId);
			}
			viewHolder.title.setText(item.name);
			if (null != item.getCover()) {
				viewHolder.coverImage.setImageDrawable(item.getCover());
			} else {
				viewHolder.coverImage.setImageDrawable(placeholderDrawable);
			}
			// Fires on every bind of a coverless row, so it repeats while scrolling until the item
			// has a cover.
			if (null == item.getCover()) {
				if (null != itemListener) {
					itemListener.onCoverMissing(position);
				}
			}
			viewHolder.artist.setText(item.artist);
			// A null grade or category, or a publishTime of -1, clears the text the recycled
			// view already held.
			if (item.grade != null) {
				viewHolder.grade.setText(item.grade + "");
			} else {
				viewHolder.grade.setText("");
			}
			if (item.category != null) {
				viewHolder.category.setText(item.category);
			} else {
				viewHolder.category.setText("");
			}
			if (item.publishTime != -1) {
				// publishTime is in seconds, hence the factor 1000 for Date. getYear counts from
				// 1900 and getMonth from 0, so both are offset; month and day are zero-padded, so
				// month index 0 prints as 01. The date is read in the default time zone.
				Date date = new Date(item.publishTime * 1000L);
				viewHolder.publishDate.setText(String.format("%d-%02d-%02d"
						,date.getYear() + 1900
						,date.getMonth() + 1
						,date.getDate()));
			} else {
				viewHolder.publishDate.setText("");
			}
			// The image page's tag doubles as a marker. Before the first bind it is not an
			// ItemViewHolder, so the listener is attached once per view. Later binds only replace
			// the tag, and the listener reads the current holder from it.
			final View imagePage = returnedView.findViewById(R.id.album_image_page);
			boolean firstBind = !(imagePage.getTag() instanceof ItemViewHolder);
			imagePage.setTag(viewHolder);
			if (firstBind)
			imagePage.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						// Starts at 0, so the first layout with a nonzero width always sets the
						// title width; later passes act only when the width changes.
						public int lastWidth = 0;
						public void onGlobalLayout() {
							int width = imagePage.getRight() - imagePage.getLeft();
							if (lastWidth != width) {
								ItemViewHolder viewHolder = (ItemViewHolder) imagePage.getTag();
								Drawable sourceImage = contextOf(TrackAdapter.this).getResources()
										.getDrawable(R.drawable.icon_xmly);
								int sourceImageWidth = sourceImage.getIntrinsicWidth();
								// Leaves room for the source icon plus 5 px; for example, a width
								// of 300 and an icon width of 40 give a title max width of 255.
								viewHolder.title.setMaxWidth(width - sourceImageWidth - 5);
								lastWidth =width;
							}
						}
					}
			);
			break;
		case BOTTOM:
			// BOTTOM rows pass item.index to the subclass's formatLabel for their text.
			viewHolder.title.setText(formatLabel(item.index));
			break;
		default:
			break;
		}
		
        // Holder fields not set for a type stay null, so the title is checked first; TOP rows have
        // no title and keep the layout's colors.
        if (0 != tintColor) {
            ColorStateList stateList = context.getResources().getColorStateList(
            		tintColor);
            if (viewHolder.title != null) {
                viewHolder.title.setTextColor(stateList);
            }
		}

        return returnedView;
    }
    
    /**
     * INDEX and BOTTOM rows report disabled and TOP and CONTENT rows enabled; the final return
     * covers any other type value.
     */
    @Override
    public boolean isEnabled(int position) {
        switch (items.get(position).type) {
        case TOP:
            return true;
        case INDEX:
            return false;
        case CONTENT:
            return true;
        case BOTTOM:
            return false;
        }
        return true;
    }
    // #endregion
    
    public static class ItemViewHolder {
    	public ListItemType type;

        public Button playAllButton;
        public TextView title;
        public ImageView coverImage;
        public ImageView sourceImage;
        public TextView artist;
        public Button editButton;
        public TextView grade;
        public TextView category;
        public TextView publishDate;
    }
}
