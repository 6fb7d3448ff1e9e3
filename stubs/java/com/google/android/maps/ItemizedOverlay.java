// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: draws a list of OverlayItems as
// markers and reports taps on them by index.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the bounds so the drawable's bottom centre is at 0,0. */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        if (drawable != null) {
            int w = Math.max(drawable.getIntrinsicWidth(), 0);
            int h = Math.max(drawable.getIntrinsicHeight(), 0);
            drawable.setBounds(-w / 2, -h, w - w / 2, 0);
        }
        return drawable;
    }

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /** Calls onTap for the topmost item whose marker contains the view pixel x,y. */
    boolean tap(int x, int y, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Drawable marker = markerOf(items.get(i));
            if (marker == null) {
                continue;
            }
            projection.toPixels(items.get(i).getPoint(), p);
            if (marker.getBounds().contains(x - p.x, y - p.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /** The item's marker, or the default; bounded bottom-centre when it has no bounds yet. */
    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        if (marker == null) {
            marker = defaultMarker;
        }
        if (marker != null && marker.getBounds().isEmpty()) {
            boundCenterBottom(marker);
        }
        return marker;
    }
}
