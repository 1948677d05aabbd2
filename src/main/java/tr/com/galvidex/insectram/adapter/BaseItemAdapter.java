/*
 * Base for list adapters: holds the items and a context, and leaves building each row's view to
 * subclasses through createItemView.
 */
package tr.com.galvidex.insectram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter {

    protected List<T> items;
    protected Context context;

    public BaseItemAdapter(Context context, List<T> items) {

        // The list is kept by reference, so clear() also empties the caller's list; neither clear
        // nor setItems notifies observers.
        this.items = items;
        this.context = context;
    }

    protected abstract View createItemView(LayoutInflater inflater, int position);

    public void clear() {
        items.clear();
    }

    public void setItems(List<T> items) {
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored and a fresh row is built on every call, so no recycled view state
        // carries over between positions.
        convertView = createItemView(mInflater, position);
        return convertView;
    }
}
