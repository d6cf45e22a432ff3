/*
 * Opens an Android camera, sets its preview size, focus mode and frame rate, and streams preview
 * frames to native code. openCamera stops any earlier camera, picks a device through
 * getCameraInstance, applies the parameters and then calls startPreview. startPreview sends output
 * to an offscreen SurfaceTexture and registers this object as the preview callback. Each frame
 * then arrives in onPreviewFrame and, if the format is NV21, goes to AlleRiaNative with the
 * preview size read at start and the shared screen orientation. Setters change only stored fields,
 * so they take effect at the next openCamera.
 */
package cn.alleria.engine;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class NativeCamera implements Camera.PreviewCallback  {
    private static final String TAG = NativeCamera.class.getSimpleName();

    /**
     * Preview format read when the camera is opened; onPreviewFrame forwards frames only when it
     * is NV21.
     */
    private int imageFormat;

    /**
     * Preview size the camera reports after configuration, read in startPreview and passed with
     * each frame; it stays null until a preview starts.
     */
    private Camera.Size actualSize ;

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "------onAutoFocus-----"+success);
        }
    };

    private Camera 			mCamera 			= null;
    private int     		mPreviewSizeWidth   = 640;
    private int     		mPreviewSizeHeight  = 480;
    private int         	mFrameRate = 30;
    /**
     * Offscreen preview target, so frames reach the callback without any visible view.
     */
    private SurfaceTexture _surfaceTexture = new SurfaceTexture(0);
    private String          mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

    public NativeCamera(){
    }
    public boolean open(int camera_id) {
        openCamera(camera_id);
        return mCamera != null;
    }

    /**
     * Id 0 opens camera index 0 directly, 1 looks for the first back-facing camera and 2 for the
     * first front-facing one; any other id, or no match, falls back to index 0. Open failures are
     * logged and yield null.
     */
    public static Camera getCameraInstance(int camera_id){
        Camera c = null;
        try {
            if(camera_id == 0){
                c = Camera.open(0);
            }else {
                Camera.CameraInfo caminfo = new Camera.CameraInfo();
                int numCams = Camera.getNumberOfCameras();
                for (int camIdx = 0; camIdx < numCams; ++camIdx) {
                    Camera.getCameraInfo(camIdx, caminfo);
                    if (camera_id == 1 && caminfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)    //Back
                    {
                        Log.d(TAG, "------Camera.open Back-----");
                        c = Camera.open(camIdx);
                        break;
                    } else if (camera_id == 2 && caminfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) // Front
                    {
                        Log.d(TAG, "------Camera.open Front-----");
                        c = Camera.open(camIdx);
                        break;
                    }
                }
                if(c == null){
                    Log.d(TAG, "------Camera.open Default-----");
                    c = Camera.open(0);
                }
            }
        }
        catch (Exception e){
            Log.d(TAG, "------Camera.open error-----");
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    @Override
    public void onPreviewFrame(byte[] frameData, Camera camera) {
        // The frame size comes from actualSize rather than the requested size, because the
        // requested size may have been replaced by a supported one.
        if(imageFormat == ImageFormat.NV21) {
            AlleRiaNative.nativeCameraFrameProcessing(actualSize.width, actualSize.height, frameData, AlleRiaNative.screenOrientation);
        }else{
            Log.e(TAG,"Not my format of frame");
        }
    }

    public void startPreview()	{
        Log.d(TAG,"------start Preview-----  ");
        if (mCamera == null) {
            Log.d(TAG,"no open camera");
        } else {
            Camera.Parameters parameters = mCamera.getParameters();
            actualSize = parameters.getPreviewSize();

            try {
                // A failure to attach the texture is only logged; the preview is still started.
                mCamera.setPreviewTexture(_surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mCamera.setPreviewCallback(this);

            mCamera.startPreview();
            mCamera.cancelAutoFocus();
        }
    }

    public void openCamera(int camera_id)	{
        // Releases any camera already held, so only one is open at a time.
        stopCamera();

        mCamera 	= getCameraInstance(camera_id);
        if(mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            imageFormat = parameters.getPreviewFormat();

            Camera.Size prevSize = getUsedPreviewSize(mPreviewSizeWidth, mPreviewSizeHeight, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(prevSize.width, prevSize.height);

            // The focus mode is applied only if the device lists it; otherwise the camera's
            // default stays.
            List<String> FocusModes = parameters.getSupportedFocusModes();
            if (FocusModes != null && FocusModes.contains(mFocusMode)) {
                parameters.setFocusMode(mFocusMode);
            }

            parameters.setPreviewFrameRate(mFrameRate);
            mCamera.setParameters(parameters);
            startPreview();
        }
    }

    /**
     * Returns an exact match if one is present; otherwise it returns the supported size whose
     * width plus height is closest to the requested sum. Entries of 640x480 are not scored but are
     * kept as the fallback. Example: a request for 1280x720 among 1920x1080, 640x480 and 1280x960
     * scores 1000 and 240, so 1280x960 wins.
     */
    private Camera.Size getUsedPreviewSize(int w,int h,List<Camera.Size> supportSizeList){
        int _MatchIndex = -1,_DefaultIndex = 0;
        int _SizeTestValue = 0;
        int _SizeMinValue = 1000000;
        for (int i=0; i<supportSizeList.size();i++){
            int itemSizeWidth = supportSizeList.get(i).width;
            int itemSizeHeight = supportSizeList.get(i).height;
            if(itemSizeWidth == w && itemSizeHeight == h){
                _MatchIndex = i;
                break;
            }else if (itemSizeWidth == 640 && itemSizeHeight == 480){
                _DefaultIndex = i;
            }else {
                _SizeTestValue = Math.abs(itemSizeWidth + itemSizeHeight - (w + h));
                if(_SizeTestValue < _SizeMinValue){
                    _SizeMinValue = _SizeTestValue;
                    _MatchIndex = i;
                }
            }
        }
        // With no size matched or scored, it falls back to the 640x480 index, which stays 0 when
        // absent.
        if(_MatchIndex < 0){
            _MatchIndex = _DefaultIndex;
        }

        return supportSizeList.get(_MatchIndex);
    }

    /**
     * The setters run first because openCamera reads the stored size, rate and focus mode.
     */
    public void openCamera(int camera_id, int sizeWidth, int sizeHeight, int frameRate,int focusMode){
        setSize(sizeWidth,sizeHeight);
        setFrameRate(frameRate);
        setFocusMode(focusMode);
        openCamera(camera_id);
    }
    public void setSize(int width,int height) {
        mPreviewSizeWidth = width;
        mPreviewSizeHeight = height;
    }
    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }
    /**
     * Codes 0 to 6 map to auto, continuous video, EDOF, fixed, infinity, macro and continuous
     * picture.
     */
    public void setFocusMode(int FocusMode) {
        // unknown values keep the current focus mode
        String strFM = mFocusMode;
        switch(FocusMode){
            case 0:
                strFM = Camera.Parameters.FOCUS_MODE_AUTO;
                break;
            case 1:
                strFM = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                break;
            case 2:
                strFM = Camera.Parameters.FOCUS_MODE_EDOF;
                break;
            case 3:
                strFM = Camera.Parameters.FOCUS_MODE_FIXED;
                break;
            case 4:
                strFM = Camera.Parameters.FOCUS_MODE_INFINITY;
                break;
            case 5:
                strFM = Camera.Parameters.FOCUS_MODE_MACRO;
                break;
            case 6:
                strFM = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                break;
            default:
                break;
        }
        mFocusMode = strFM;
    }

    public void stopCamera() {
        if(mCamera == null) {
            Log.w(TAG,"Already disconnected");
            return;
        }
        // The callback is cleared before the preview stops, so no frame reaches onPreviewFrame
        // after release; nulling mCamera makes a repeated stop a no-op and lets open report
        // failure.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera	= null;
    }
}
