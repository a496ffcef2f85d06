// Stand-in for GreenDroid's ItemAdapter (not served by any registry): a list adapter over Items, each row the view its Item makes.
package greendroid.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.List;

public class ItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<Item> items;

    public ItemAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Unlike GreenDroid's adapter, these changes don't call notifyDataSetChanged, so a shown list
     * updates only when the caller notifies.
     */
    public void add(Item item) {
        items.add(item);
    }

    public void insert(Item item, int index) {
        items.add(index, item);
    }

    public void remove(Item item) {
        items.remove(item);
    }

    public void clear() {
        items.clear();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    // Rows are not recycled: an Item may pick its layout from its own state.
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        ItemView view = item.newView(context, parent);
        view.prepareItemView();
        view.setObject(item);
        return (View) view;
    }
}
