// Stand-in for GreenDroid's SubtitleItem (not served by any registry): a text row with a subtitle.
package greendroid.widget.item;

/**
 * Shows only its text, through TextItem's view; GreenDroid's row also shows the subtitle.
 */
public class SubtitleItem extends TextItem {

    public String subtitle;

    public SubtitleItem() {
    }

    public SubtitleItem(String text, String subtitle) {
        super(text);
        this.subtitle = subtitle;
    }
}
