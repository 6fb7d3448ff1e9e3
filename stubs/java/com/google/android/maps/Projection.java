// Stand-in for the Google Maps v1 add-on's Projection: Web-Mercator with 256-px tiles, pixels
// relative to the view's top-left with the map centre at the view centre.
package com.google.android.maps;

import android.graphics.Point;

/**
 * In the Maps v1 add-on, Projection is an interface obtained from MapView.getProjection() that
 * also offers metersToEquatorPixels; this stub is instead a class built from a centre, zoom and
 * view size, and has no such method.
 */
public class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(GeoPoint centre, int zoom, int width, int height) {
        this.worldSize = 256.0 * Math.pow(2, zoom);
        this.centreX = worldX(centre.getLongitudeE6() / 1E6);
        this.centreY = worldY(centre.getLatitudeE6() / 1E6);
        this.width = width;
        this.height = height;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - centreX + width / 2.0);
        out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - centreY + height / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        return new GeoPoint((int) Math.round(latitudeAt(y) * 1E6),
                (int) Math.round(longitudeAt(x) * 1E6));
    }

    int latitudeSpanE6() {
        return (int) Math.round((latitudeAt(0) - latitudeAt(height)) * 1E6);
    }

    int longitudeSpanE6() {
        return (int) Math.round(width / worldSize * 360.0 * 1E6);
    }

    private double worldX(double longitude) {
        return (longitude / 360.0 + 0.5) * worldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize;
    }

    private double longitudeAt(int x) {
        return ((x - width / 2.0 + centreX) / worldSize - 0.5) * 360.0;
    }

    private double latitudeAt(int y) {
        double n = (0.5 - (y - height / 2.0 + centreY) / worldSize) * 2 * Math.PI;
        return Math.toDegrees(2 * Math.atan(Math.exp(n)) - Math.PI / 2);
    }
}
