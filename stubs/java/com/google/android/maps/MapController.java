// Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView at once,
// without animation.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoom(int zoomLevel) {
        mapView.moveTo(mapView.getMapCenter(), zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point, mapView.getZoomLevel());
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void animateTo(GeoPoint point, Runnable whenDone) {
        setCenter(point);
        whenDone.run();
    }

    /** Picks the largest zoom level whose spans cover both given spans. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM) {
            Projection p = mapView.projectionAt(zoom);
            if (p.latitudeSpanE6() >= latSpanE6 && p.longitudeSpanE6() >= lonSpanE6) {
                break;
            }
            zoom--;
        }
        setZoom(zoom);
    }
}
