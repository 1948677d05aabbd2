/*
 * Spinner adapter for Entity items that shows each item's name in a one-line row and reports the
 * entity's own id as the row id.
 */
package tr.com.galvidex.insectram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tr.com.galvidex.insectram.R;
import tr.com.galvidex.insectram.model.Entity;

public final class ItemSpinnerAdapter<T extends Entity> extends BaseAdapter {

    protected List<T> items;
    protected Context context;

    public ItemSpinnerAdapter(Context context, List<T> items) {

        this.items = items;
        this.context = context;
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
        // Because the row id is the entity id, a spinner's getSelectedItemId yields that id rather
        // than the position.
        return items.get(position).getId();
    }

    /**
     * A new view is inflated on every call and convertView is ignored, so each row shows only the
     * name set here.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Define inflator
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create an instance of view
        convertView = mInflater.inflate(R.layout.spinner_layout, null);

        // Find text view
        TextView textView = convertView.findViewById(R.id.textView_spinner_ıtem);

        // Set text view value
        textView.setText(items.get(position).getName());

        return convertView;
    }
}
