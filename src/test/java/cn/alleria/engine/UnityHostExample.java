package cn.alleria.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Unity game's part, which is a host and not rebuilt here: it runs the camera bridge from
 * its start on Robolectric. Inputs are system properties; it prints what the camera ended up with.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // The device: a back-facing camera 0 and a front-facing camera 1; the log goes to the console.
        ShadowLog.stream = System.out;
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            // CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1, so each camera's id equals its
            // facing.
            ShadowCamera.addCameraInfo(facing, info);
        }

        // The game: its activity, the screen's rotation, then the bridge.
        AlleRiaNative.currActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each input comes from a system property, e.g. -Dorientation=90, with the given default
        // if unset.
        AlleRiaNative.screenOrientation = Integer.getInteger("orientation", 0);
        NativeCamera nativeCamera = new NativeCamera();
        nativeCamera.openCamera(Integer.getInteger("camera", 1), Integer.getInteger("width", 640),
                Integer.getInteger("height", 480), Integer.getInteger("fps", 30), Integer.getInteger("focus", 1));

        // The camera: a few NV21 frames of the applied size, each brighter than the last.
        Camera camera = ReflectionHelpers.getField(nativeCamera, "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        for (int i = 1; i <= 3; i++) {
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            // Y values 60, 120, 180; 180 fits as an unsigned byte.
            Arrays.fill(frame, 0, size.width * size.height, (byte) (i * 60));
            // The chroma bytes are set to 128.
            Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            shadowOf(camera).invokePreviewCallback(frame);
        }

        System.out.println("opened camera " + ShadowCamera.getLastOpenedCameraId() + ": preview " + size.width + "x"
                + size.height + ", " + parameters.getPreviewFrameRate() + " fps, focus " + parameters.getFocusMode());
        // Stops and releases the camera so no frames reach the engine after the run.
        nativeCamera.stopCamera();
    }
}
