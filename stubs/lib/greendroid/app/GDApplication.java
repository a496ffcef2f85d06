// Stand-in for GreenDroid's GDApplication (not served by any registry): an Application that passes low-memory calls to its listeners.
package greendroid.app;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class GDApplication extends Application {

    public interface OnLowMemoryListener {
        void onLowMemoryReceived();
    }

    private final List<OnLowMemoryListener> lowMemoryListeners = new ArrayList<OnLowMemoryListener>();

    /**
     * Listeners are held strongly here and never released; GreenDroid keeps weak references.
     */
    public void registerOnLowMemoryListener(OnLowMemoryListener listener) {
        lowMemoryListeners.add(listener);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (OnLowMemoryListener listener : lowMemoryListeners) {
            listener.onLowMemoryReceived();
        }
    }
}
