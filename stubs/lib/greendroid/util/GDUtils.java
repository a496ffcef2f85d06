// Stand-in for GreenDroid's GDUtils (not served by any registry): finds the GDApplication of a context.
package greendroid.util;

import android.content.Context;

import greendroid.app.GDApplication;

public class GDUtils {

    public static GDApplication getGDApplication(Context context) {
        return (GDApplication) context.getApplicationContext();
    }
}
