// Stand-in for the swipe-layout library's BaseSwipeAdapter: a BaseAdapter whose rows are
// SwipeLayouts; it remembers the rows it made and, in Single mode, keeps one row open at a time.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    private final List<SwipeLayout> rows = new ArrayList<SwipeLayout>();
    private Attributes.Mode mode = Attributes.Mode.Multiple;

    /** Makes a new row; its root must be a SwipeLayout. */
    protected abstract View newView(int position, ViewGroup parent);

    /** Fills a new or recycled row with the data at position. */
    protected abstract void bindView(int position, View view);

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }

    public void closeAllItems() {
        for (SwipeLayout row : rows) {
            row.close(true);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(position, parent);
            final SwipeLayout row = (SwipeLayout) view;
            rows.add(row);
            row.setOnOpenListener(new Runnable() {
                @Override
                public void run() {
                    if (mode == Attributes.Mode.Single) {
                        closeOthers(row);
                    }
                }
            });
        }
        bindView(position, view);
        return view;
    }

    private void closeOthers(SwipeLayout openRow) {
        for (SwipeLayout row : rows) {
            if (row != openRow) {
                row.close(true);
            }
        }
    }
}
