package com.torlafen.gorequest;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview while its surface exists. A null camera leaves the surface blank.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private final GORequestApp ad;

    public CameraPreview(Context context, Camera camera, GORequestApp ad) {
        super(context);
        this.camera = camera;
        this.ad = ad;
        getHolder().addCallback(this);
    }

    /** The camera VideoRecorder opened again after a pause; shown at once if the surface is there. */
    void setCamera(Camera camera) {
        this.camera = camera;
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            startPreview(getHolder());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // VideoRecorder releases the camera in onPause
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            ad.GOLog("CameraPreview: startPreview: exception: " + e.toString());
        }
    }
}
