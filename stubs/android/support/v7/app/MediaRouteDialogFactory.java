// Stand-in for mediarouter-v7 (not served): the factory of the route dialogs.
package android.support.v7.app;

public class MediaRouteDialogFactory {
    public MediaRouteDialogFactory() {
    }
}
