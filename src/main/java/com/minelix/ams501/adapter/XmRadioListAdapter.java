/*
 * Binds a list of radio rows to list-view rows of four kinds: a TOP header with play-all and edit
 * buttons, INDEX and BOTTOM text rows, and CONTENT rows showing cover, name, intro and play count.
 * getView picks the layout from each item's type, keeps child views in a ViewHolder and reuses a
 * recycled view only when its type matches. Button clicks and missing covers are reported through
 * OnButtonClickListener with the row's list position, kept in each button's tag. The default
 * cover, text color and listener are plain fields read on each getView, so changes show on the
 * next redraw; refresh swaps the whole list.
 */
package com.minelix.ams501.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import java.util.List;

/**********************************************************************
 * 电台列表适配器
 **********************************************************************/
public abstract class XmRadioListAdapter extends ComplexListAdapter {
    //上下文信息
    private Context context;
    //列表数据
    private List<? extends XmRadioListItemInfo> list;
    //按钮点击事件监听器
    OnButtonClickListener mOnButtonClickListener;


    private int selectedid;
    /**
     * Color-state-list resource id applied to row names; 0, the default, leaves the layout's own
     * colors.
     */
    private int textcolorid;
    /**
     * If null, CONTENT rows without their own cover show no image.
     */
    private Drawable mDrawableCover;//默认的封面图片


    /**
     * The list is kept by reference, not copied, and must not be null because getCount and getView
     * use it directly.
     */
    public XmRadioListAdapter(Context context, List<? extends XmRadioListItemInfo> list) {
        super();
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    //刷新列表
    public void refresh(List<? extends XmRadioListItemInfo> list) {
        // Replaces the reference; notifyDataSetChanged makes the list view call getCount and
        // getView again for the new data.
        this.list = list;
        notifyDataSetChanged();
    }

    //设置按钮点击事件监听器
    public void setOnButtonClickListener(OnButtonClickListener l) {
        // May be null: every use of the listener is guarded, so clicks and missing-cover notices
        // are then dropped.
        mOnButtonClickListener = l;
    }

    //设置当前选择的ID
    public void SetSelectedId(int id) {
        this.selectedid = id;
    }

    public int GetSelectedId() {
        return selectedid;
    }

    public void SetTextColor(int colorid) {
        this.textcolorid = colorid;
    }

    public void setDefaultCoverDrawable(Drawable drawable) {
        mDrawableCover = drawable;
    }

    @Override
    public boolean isEnabled(int position) {
        // INDEX and BOTTOM rows return false so the list treats them as non-clickable labels; TOP,
        // CONTENT and any other type stay enabled.
        XmRadioListItemInfo info = list.get(position);
        if (info.type == ListItemType.TOP) {
            return true;
        } else if (info.type == ListItemType.INDEX) {
            return false;
        } else if (info.type == ListItemType.CONTENT) {
            return true;
        } else if (info.type == ListItemType.BOTTOM) {
            return false;
        }

        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call binds the row's data again, but listeners are attached only when a view is
        // inflated, so anything that depends on the position must be set in the binding steps
        // below.
        ViewHolder viewHolder = null;
        final XmRadioListItemInfo info = list.get(position);

        //重用View
        if (convertView != null) {
            //convertView不为空
            viewHolder = (ViewHolder) convertView.getTag();

            //viewType不同则View类型也不同
            if (info.type != viewHolder.type) {
                // A view built for another type lacks the child views this row needs, so it is
                // dropped and a new layout is inflated.
                convertView = null;
            }
        }

        //重新创建View
        if (convertView == null) {
            //根据类型加载不同的View
            if (info.type == ListItemType.TOP) {
                convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_top_view, null);

                //初始化控件
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);//设置tag
                viewHolder.type = info.type;//设置type
                viewHolder.btnPlayAll = convertView.findViewById(R.id.btn_playall);
                viewHolder.btnPlayAll.setFocusable(false);//加上后, 每一项都可以被点击

                //全部播放点击事件
                viewHolder.btnPlayAll.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The position is read from the button's tag, which the binding step
                        // resets on every call, so this listener built once reports the row the
                        // view now shows.
                        int pos = (Integer) v.getTag();
                        if (mOnButtonClickListener != null)
                            mOnButtonClickListener.onClickPlayAll(pos);
                    }
                });

                // Checked only at inflation: a recycled TOP view keeps the visibility it was given
                // then.
                if (AppContext.getInstance().mInOffCarMode == true) {
                    viewHolder.btnPlayAll.setVisibility(View.INVISIBLE);
                }

                //编辑按钮点击事件
                viewHolder.btnEdit = convertView.findViewById(R.id.btn_edit);
                viewHolder.btnEdit.setFocusable(false);//加上后, 每一项都可以被点击
                viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        if (mOnButtonClickListener != null)
                            mOnButtonClickListener.onClickEdit(pos);
                    }
                });


            } else if (info.type == ListItemType.INDEX) {
                convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_index_view, null);

                //初始化控件
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.type = info.type;
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_name);
            } else if (info.type == ListItemType.CONTENT) {
                convertView = LayoutInflater.from(context).inflate(R.layout.xm_radiolist_item_view, null);

                //初始化控件
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.type = info.type;
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_name);
                viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
                viewHolder.intro = (TextView) convertView.findViewById(R.id.text_intro);
                viewHolder.playCount = (TextView) convertView.findViewById(R.id.text_play_count);

                viewHolder.btnEdit = convertView.findViewById(R.id.btn_edit);
                viewHolder.btnEdit.setFocusable(false);//加上后, 每一项都可以被点击
                viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        if (mOnButtonClickListener != null)
                            mOnButtonClickListener.onClickEdit(pos);
                    }
                });

            } else if (info.type == ListItemType.BOTTOM) {
                convertView = LayoutInflater.from(context).inflate(R.layout.tracklist_item_bottom_view, null);

                //初始化控件
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.type = info.type;
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_name);
            }
        } else {
            // convertView不为空，viewType和convertView的类型一致，直接复用即可
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //根据类型设置内容
        if (info.type == ListItemType.TOP) {
            // Boxed position read back by the click listeners; INDEX and BOTTOM rows have no
            // buttons to tag.
            viewHolder.btnPlayAll.setTag(new Integer(position));
            viewHolder.btnEdit.setTag(new Integer(position));
        } else if (info.type == ListItemType.INDEX) {

        } else if (info.type == ListItemType.CONTENT) {
            viewHolder.btnEdit.setTag(new Integer(position));
        } else if (info.type == ListItemType.BOTTOM) {

        }

        if (info.type == ListItemType.TOP) {
        } else if (info.type == ListItemType.INDEX) {
            viewHolder.name.setText(info.name);
        } else if (info.type == ListItemType.CONTENT) {
            viewHolder.name.setText(info.name);
            // A missing cover shows the default drawable and also asks the listener to load one;
            // this repeats on every bind until the item's cover image is set.
            if (info.getCoverImage() != null) {
                viewHolder.coverImage.setImageDrawable(info.getCoverImage());
            } else {
                viewHolder.coverImage.setImageDrawable(this.mDrawableCover);
            }
            if ((info.getCoverImage() == null) && (this.mOnButtonClickListener != null)) {
                this.mOnButtonClickListener.onCoverDrawableNull(position);
            }
            // The intro follows a fixed resource prefix; a null intro would be appended as the
            // text null.
            viewHolder.intro.setText(context.getResources().getString(R.string.radio_now_playing) + info.intro);
            // Counts of 10000 or more use ten-thousand units with integer division, e.g. 25000
            // gives 2 plus the unit string; 9999 prints as the number with a trailing space.
            if (info.playCount >= 10000) {
                viewHolder.playCount.setText((info.playCount / 10000) +
                        context.getResources().getString(R.string.count_unit_10_thousand));
            } else {
                viewHolder.playCount.setText(info.playCount + " ");
            }
        } else if (info.type == ListItemType.BOTTOM) {
            viewHolder.name.setText(getBottomText(info.total));
        }

        // Only the name view is recolored; TOP holders never get a name view, hence the null
        // check.
        if (textcolorid != 0) {
            ColorStateList csl = context.getResources().getColorStateList(textcolorid);
            if (viewHolder.name != null) {
                viewHolder.name.setTextColor(csl);
            }
        }

        return convertView;
    }

    public interface OnButtonClickListener {
        void onClickPlayAll(int position);

        void onClickEdit(int position);

        void onClickAdd(int position);

        //封面图片为空时调用，可在其中查询封面图片
        void onCoverDrawableNull(int position);
    }

    /**
     * Supplies the footer text for BOTTOM rows from the item's total.
     */
    public abstract String getBottomText(int total);

    /**
     * Caches a row view's children and is stored as that view's tag; type records which layout it
     * was built for so getView can test a recycled view.
     */
    static class ViewHolder {
        ListItemType type;

        //TOP和CONTENT的按钮
        View btnPlayAll;
        View btnEdit;

        //CONTENT独有
        ImageView coverImage;
        TextView intro;
        TextView playCount;


        //INDEX、CONTENT和BOTTOM共有
        TextView name;
    }
}
