// Stand-in for GreenDroid's ProgressItem (not served by any registry): a text row with a spinner while in progress; its view is built in code.
package greendroid.widget.item;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import greendroid.widget.itemview.ItemView;

public class ProgressItem extends TextItem {

    /**
     * Private here, so fixed at construction; GreenDroid exposes it as the public field
     * isInProgress.
     */
    private boolean inProgress;

    public ProgressItem() {
    }

    public ProgressItem(String text, boolean isInProgress) {
        super(text);
        this.inProgress = isInProgress;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return new ProgressItemView(context);
    }

    private static class ProgressItemView extends LinearLayout implements ItemView {

        private final ProgressBar progressBar;
        private final TextView textView;

        ProgressItemView(Context context) {
            super(context);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            setGravity(Gravity.CENTER_VERTICAL);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            progressBar.setIndeterminate(true);
            addView(progressBar);
            textView = new TextView(context);
            textView.setPadding(padding, 0, padding, 0);
            addView(textView);
        }

        public void prepareItemView() {
        }

        public void setObject(Item item) {
            ProgressItem progressItem = (ProgressItem) item;
            progressBar.setVisibility(progressItem.inProgress ? VISIBLE : GONE);
            textView.setText(progressItem.text);
        }
    }
}
