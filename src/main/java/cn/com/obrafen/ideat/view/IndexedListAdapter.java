/*
 * Backs a list view with items, showing each title in a recycled row. Items whose link is null or
 * empty are drawn bold on light gray as section headers, and the others plain on white. A tap on
 * any row, headers included, goes to the listener set through setOnIndexedItemClickListener.
 */
package cn.com.obrafen.ideat.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.IndexedListItem;

import java.util.List;

/**
 * One row a item. Items with an empty link are section titles and look apart from entries.
 */
public class IndexedListAdapter extends BaseAdapter {

    public interface OnIndexedItemClickListener {
        void onItemClicked(IndexedListItem item);
    }

    private final List<IndexedListItem> mItems;
    private final Context mContext;
    private OnIndexedItemClickListener mListener;

    public IndexedListAdapter(List<IndexedListItem> items, Context context) {
        mItems = items;
        mContext = context;
    }

    public void setOnIndexedItemClickListener(OnIndexedItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.indexed_list_item, parent, false);
        }
        final IndexedListItem item = mItems.get(position);
        TextView titleView = (TextView) convertView.findViewById(R.id.indexed_list_item_view);
        titleView.setText(item.mTitle);
        boolean isSectionTitle = TextUtils.isEmpty(item.mLink);
        // Typeface and background are both set on every bind, because a recycled row may still
        // carry the other style.
        titleView.setTypeface(null, isSectionTitle ? Typeface.BOLD : Typeface.NORMAL);
        titleView.setBackgroundColor(isSectionTitle
                ? mContext.getResources().getColor(R.color.light_gray) : Color.WHITE);
        // A new listener is set on every bind, so a reused row reports its current item. mListener
        // is read at tap time, so a listener set later still applies, and with none set a tap does
        // nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClicked(item);
                }
            }
        });
        return convertView;
    }
}
