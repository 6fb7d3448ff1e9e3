/*
 * A map view that checks the zoom level on every draw and reports each new level to one registered
 * listener half a second later. The report runs on a java.util.Timer background thread, not the UI
 * thread.
 */
package selrolor.kultur.places;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

public class CultureMapView extends MapView {

	OnZoomListener zoomListener = null;
	/**
	 * Starts at -1 so that the first draw at any real zoom level counts as a change and gets
	 * reported.
	 */
	int oldZoomLevel = -1;

	public CultureMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public CultureMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CultureMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnZoomListener(OnZoomListener l) {
		zoomListener = l;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getZoomLevel() != oldZoomLevel) {
			Log.d("MAP", "ZOOOMED");
			oldZoomLevel = getZoomLevel();

			// Report the new zoom level after a delay of 500 ms
			final Timer zoom_event_delay_timer = new Timer();
			// The level is captured here so that a later zoom does not alter what this task
			// reports. Each change gets its own one-shot timer, which its task cancels after
			// running.
			final int newZoomLevel = oldZoomLevel;
			zoom_event_delay_timer.schedule(new TimerTask() {

				@Override
				public void run() {
					zoom_event_delay_timer.cancel();
					if (zoomListener != null) {
						zoomListener.onZoom(newZoomLevel);
					}
				}
			}, 500);
		}
	}

	public interface OnZoomListener {
		public void onZoom(int newZoom);
	}

}
