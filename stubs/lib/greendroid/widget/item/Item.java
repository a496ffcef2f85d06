// Stand-in for GreenDroid's Item (not served by any registry): a list row's data, with tags, that makes its own view.
package greendroid.widget.item;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;

public abstract class Item {

    private Object tag;
    private final SparseArray<Object> tags = new SparseArray<Object>();

    public abstract ItemView newView(Context context, ViewGroup parent);

    public static ItemView createCellFromXml(Context context, int layoutId, ViewGroup parent) {
        return (ItemView) LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(int key, Object value) {
        tags.put(key, value);
    }

    public Object getTag(int key) {
        return tags.get(key);
    }
}
