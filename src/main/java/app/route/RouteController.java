/*
 * Builds routes from a stored MaskFactory. createRoute returns a new MaskFactory constructed from
 * it, and setRequest, which the constructor also calls, runs the inherited refresh after every
 * change.
 */
package app.route;

import routing.MaskFactory;
import routing.RouteResult;

public class RouteController extends BaseRouteController {
    private MaskFactory request;

    public RouteController(MaskFactory request) {
        this.setRequest(request);
    }

    @Override
    public RouteResult createRoute() {
        return new MaskFactory(this.request);
    }

    public void setRequest(MaskFactory request) {
        this.request = request;
        refresh();
    }
}
