// Stand-in for the Google Maps v1 add-on's MapView: draws no tiles, but keeps centre, zoom and
// overlays, projects with real Web-Mercator arithmetic and places GeoPoint-anchored children.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private GeoPoint center = new GeoPoint(0, 0);
    private volatile int zoomLevel = MIN_ZOOM;
    private boolean satellite;
    private float downX;
    private float downY;

    /**
     * The API key is ignored here, whereas the add-on's MapView uses it to authorise its map tile
     * requests.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projectionAt(zoomLevel);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getLatitudeSpan() {
        return getProjection().latitudeSpanE6();
    }

    public int getLongitudeSpan() {
        return getProjection().longitudeSpanE6();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    /** There are no zoom controls to show. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Package-private in this stub, while the add-on's MapView offers getMapCenter as a public
     * method.
     */
    GeoPoint getMapCenter() {
        return center;
    }

    void moveTo(GeoPoint newCenter, int newZoom) {
        center = newCenter;
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        requestLayout();
        invalidate();
    }

    /** The projection at this zoom for the current centre and size (480x800 while unsized). */
    Projection projectionAt(int zoom) {
        boolean sized = getWidth() > 0 && getHeight() > 0;
        return new Projection(center, zoom, sized ? getWidth() : DEFAULT_WIDTH,
                sized ? getHeight() : DEFAULT_HEIGHT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(sizeFor(widthMeasureSpec, getWidth(), DEFAULT_WIDTH),
                sizeFor(heightMeasureSpec, getHeight(), DEFAULT_HEIGHT));
    }

    private static int sizeFor(int spec, int current, int fallback) {
        if (MeasureSpec.getMode(spec) != MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.getSize(spec);
        }
        return current > 0 ? current : fallback;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = getProjection();
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
                projection.toPixels(((LayoutParams) lp).point, p);
                // The alignment field is ignored, so every anchored child sits bottom-centre on
                // its point, whereas the add-on places the child according to the alignment in its
                // LayoutParams.
                child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
            } else {
                child.layout(0, 0, w, h);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Each overlay is drawn once here, with shadow false; the add-on draws every overlay
        // twice, first with shadow true and then with false.
        for (int i = 0; i < overlays.size(); i++) {
            overlays.get(i).draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    /** Offers the event to the overlays, last first; a tap then goes to the itemized overlays. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (Math.abs(x - downX) <= slop && Math.abs(y - downY) <= slop) {
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    Overlay overlay = overlays.get(i);
                    if (overlay instanceof ItemizedOverlay
                            && ((ItemizedOverlay<?>) overlay).tap(x, y, this)) {
                        break;
                    }
                }
            }
        }
        return true;
    }

    /** Places a child view with its bottom centre on a GeoPoint. */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int BOTTOM_CENTER = 81;

        final GeoPoint point;
        final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
