// Stand-in for mediarouter-v7's MediaRouter (not served by any registry): only the route type the cast callbacks name.
package android.support.v7.media;

public final class MediaRouter {

    /**
     * Abstract here, with getName as its only member; the library's RouteInfo is a concrete class
     * with many more accessors.
     */
    public abstract static class RouteInfo {

        public abstract String getName();
    }
}
