// Stand-in for GreenDroid's ThumbnailItem (not served by any registry): a subtitle row with a thumbnail (resource id and URL).
package greendroid.widget.item;

/**
 * Shows only its text, through TextItem's view, with no subtitle or thumbnail as in GreenDroid's
 * row.
 */
public class ThumbnailItem extends SubtitleItem {

    public int drawableId;
    public String drawableURL;

    public ThumbnailItem() {
    }

    public ThumbnailItem(String text, String subtitle, int drawableId, String drawableURL) {
        super(text, subtitle);
        this.drawableId = drawableId;
        this.drawableURL = drawableURL;
    }
}
