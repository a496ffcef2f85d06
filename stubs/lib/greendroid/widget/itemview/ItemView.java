// Stand-in for GreenDroid's ItemView (not served by any registry): a view that shows one Item.
package greendroid.widget.itemview;

import greendroid.widget.item.Item;

public interface ItemView {

    void prepareItemView();

    void setObject(Item item);
}
