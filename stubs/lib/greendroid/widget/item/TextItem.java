// Stand-in for GreenDroid's TextItem (not served by any registry): a row of text; its default view is built in code.
package greendroid.widget.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import greendroid.widget.itemview.ItemView;

public class TextItem extends Item {

    public String text;

    public TextItem() {
    }

    public TextItem(String text) {
        this.text = text;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return new TextItemView(context);
    }

    private static class TextItemView extends TextView implements ItemView {

        TextItemView(Context context) {
            super(context);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
        }

        public void prepareItemView() {
        }

        public void setObject(Item item) {
            setText(((TextItem) item).text);
        }
    }
}
