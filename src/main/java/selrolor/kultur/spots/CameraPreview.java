/*
 * A surface view that, once its surface exists, attaches the camera passed in and starts the
 * preview on it. The camera is owned by the activity that created it.
 */
package selrolor.kultur.spots;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import selrolor.kultur.main.CultureApplication;

/**
 * Shows the camera's live picture so that CapturePicActivity can take the photo.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        // Without this registration surfaceCreated is never called and the preview never starts.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            CultureApplication.LogError(e, "Camera preview failed");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera itself in onPause.
    }
}
