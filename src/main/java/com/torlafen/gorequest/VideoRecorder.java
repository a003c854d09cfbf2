package com.torlafen.gorequest;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

/**
 * Records video with the single camera into the app's video file; the recorder and camera are
 * released on pause, and the camera is opened again on resume.
 */
public class VideoRecorder extends AppCompatActivity {

    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;
    private GORequestApp ad;
    private boolean isRecording = false;
    private Button mCaptureButton;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videorecorder);

        ad=(GORequestApp)this.getApplication();

        // May be null when the camera is busy or absent; the preview is still built with it.
        mCamera=getCameraInstance();
        mPreview=new CameraPreview(this,mCamera, ad);
        FrameLayout preview=findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        mCaptureButton = findViewById(R.id.button_capture);
        mCaptureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isRecording) {
                            // stop recording and release camera
                            try {
                                mMediaRecorder.stop();  // stop the recording
                            } catch(Exception ex){
                                ad.GOLog("Stop recording exception: "+ex.toString());
                            }
                            releaseMediaRecorder(); // release the MediaRecorder object
                            // The recorder was already released, which relocks the camera; this
                            // locks it a second time.
                            mCamera.lock();         // take camera access back from MediaRecorder

                            // inform the user that recording has stopped
                            mCaptureButton.setText("Capture");
                            isRecording = false;
                        } else {
                            // Preparing and starting the recorder runs off the UI thread, so the
                            // button text shows "Stop" before recording has started. The button
                            // is off until then, and shows "Capture" again if it fails.
                            mCaptureButton.setEnabled(false);
                            Thread thr = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // onPause waits for the recorder to be prepared before releasing it
                                    synchronized (VideoRecorder.this) {
                                        // initialize video camera
                                        if (prepareVideoRecorder()) {
                                            try{
                                                // Camera is available and unlocked, MediaRecorder is prepared,
                                                // now you can start recording
                                                mMediaRecorder.start();
                                                // Read on the UI thread after the post below.
                                                isRecording = true;
                                            } catch(Exception ex){
                                                ad.GOLog("Start recorder exception"+ ex.toString());
                                                releaseMediaRecorder();
                                            }
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCaptureButton.setText(isRecording ? "Stop" : "Capture");
                                            mCaptureButton.setEnabled(true);
                                        }
                                    });
                                } // end of run()
                            }); // end of the thread
                            thr.start();
                            // inform the user that recording has started
                            mCaptureButton.setText("Stop");

                        } // end of if() isRecording
                    } // end of onClick()
                } // end of new OnClickListener
        ); // end of setOnclickListener

    } // end of onCreate()


    @Override
    protected void onPause() {
        super.onPause();
        synchronized (this) {
            // The recorder is released before the camera because releaseMediaRecorder calls lock on
            // the camera.
            releaseMediaRecorder();       // if you are using MediaRecorder, release it first
            releaseCamera();              // release the camera immediately on pause event
            isRecording = false;
        }
        mCaptureButton.setText("Capture");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the camera released in onPause is opened again and shown in the preview
        if (mCamera == null) {
            mCamera = getCameraInstance();
            mPreview.setCamera(mCamera);
        }
    }

    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            // The camera is taken back from the recorder here, so this must run while mCamera is
            // still set.
            mCamera.lock();           // lock camera for later use
        }
    }

    private void releaseCamera(){
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private boolean prepareVideoRecorder(){
        // After a pause the camera was released, so it is reopened here; false if it cannot be
        // opened.
        if(mCamera==null) {
            // If we have lost the camera initialize it
            mCamera = getCameraInstance();
            if (mCamera==null) return false;
        }
        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));

        // Step 4: Set the path for our output file
        mMediaRecorder.setOutputFile(ad.getVideoFileName());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            ad.GOLog("VideoRecorder: prepareVideoRecorder: IllegalStateException preparing MediaRecorder: " + e.getMessage());
            // On failure the recorder is released, which also relocks the camera.
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            ad.GOLog("VideoRecorder: prepareVideoRecorder: IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }
}
