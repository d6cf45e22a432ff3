/*
 * Drives the camera bridge on Robolectric's shadow camera and checks what it does to the camera
 * and what it logs. Each test opens a camera through the bridge, reads the bridge's private
 * `mCamera` field to reach that camera, and feeds preview frames through the shadow. Frames the
 * bridge forwards show up as lines under the "AlleRia-Plugin" log tag. The screen orientation and
 * the shadow camera list are static, so `setUp` resets both before every test.
 */
package cn.alleria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest {
    /**
     * JUnit builds a new test instance per test, so each test starts with a fresh bridge.
     */
    private final NativeCamera nativeCamera = new NativeCamera();

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        // The screen orientation is a static field, so a value set by an earlier test would
        // otherwise leak into the next one.
        AlleRiaNative.screenOrientation = -1;
    }

    @Test
    public void openCameraStreamsEachPreviewFrameToTheEngine() {
        AlleRiaNative.screenOrientation = 90;
        nativeCamera.openCamera(0, 320, 240, 15, 0);

        // An NV21 frame is width×height luma bytes plus half as many chroma bytes: 320×240×3/2 =
        // 115200.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // Only the 76800 luma bytes are set to 200 and the chroma stays 0, so a mean of 200.00
        // shows the mean is taken over the Y plane alone.
        Arrays.fill(frame, 0, 320 * 240, (byte) 200);
        shadowOf(openedCamera()).invokePreviewCallback(frame);

        assertEquals(Arrays.asList("frame 320x240, 115200 bytes, orientation 90, Y mean 200.00"), engineLog());
    }

    @Test
    public void stopCameraReleasesTheCameraSoLaterFramesReachNothing() {
        nativeCamera.openCamera(0, 640, 480, 30, 1);
        Camera camera = openedCamera();

        nativeCamera.stopCamera();
        // This frame is delivered after the stop, so an empty engine log shows that no callback
        // reaches the engine.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);

        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(engineLog().isEmpty());
        // The log is cleared first so that the count covers only the second stop, which must log
        // exactly one "Already disconnected" line.
        ShadowLog.clear();
        nativeCamera.stopCamera();
        assertEquals(1, ShadowLog.getLogs().size());
        assertEquals("Already disconnected", ShadowLog.getLogsForTag("NativeCamera").get(0).msg);
    }

    @Test
    public void opensTheCameraThatTheIdAsksForElseCameraZero() {
        // Camera 0 faces back and camera 1 faces front, and the asserted ids record which camera
        // each requested id ends up opening.
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertEquals(0, openedId(0));
        Camera first = openedCamera();
        // The earlier camera must be released before the next one is opened.
        assertEquals(1, openedId(2));
        assertTrue(shadowOf(first).isReleased());
        assertEquals(0, openedId(7));

        ShadowCamera.clearCameraInfo();
        addCameras(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(1, openedId(1));

        ShadowCamera.clearCameraInfo();
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK);
        assertEquals(0, openedId(2));
    }

    @Test
    public void appliesTheListedSizeClosestToTheRequest() {
        // With Robolectric's default size list, a 176x144 request gets 320x240.
        assertEquals("320x240", appliedPreviewSize(176, 144));

        listOnCameraZero("preview-size-values", "320x240,640x480,1280x720,1280x960");
        assertEquals("1280x960", appliedPreviewSize(1280, 960));
        // For 1280x800, the listed 1280x720 is applied rather than 1280x960.
        assertEquals("1280x720", appliedPreviewSize(1280, 800));
    }

    @Test
    public void appliesTheFrameRateAndEachFocusModeOnlyWhereListed() {
        nativeCamera.openCamera(0, 640, 480, 10, 5);
        assertEquals(10, openedCamera().getParameters().getPreviewFrameRate());
        // With Robolectric's default focus list, code 5 still results in auto.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, openedCamera().getParameters().getFocusMode());

        List<String> modes = Arrays.asList(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_EDOF,
                Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_INFINITY,
                Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        listOnCameraZero("focus-mode-values", String.join(",", modes));
        List<String> applied = new ArrayList<>();
        // Codes 0 to 6 give the listed modes in order, so their results must match `modes`
        // exactly.
        for (int code = 0; code <= 7; code++) {
            nativeCamera.openCamera(0, 640, 480, 30, code);
            applied.add(openedCamera().getParameters().getFocusMode());
        }
        List<String> expected = new ArrayList<>(modes);
        // Code 7 is expected to produce continuous-picture as well.
        expected.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        assertEquals(expected, applied);
    }

    @Test
    public void dropsFramesThatAreNotNV21() {
        listOnCameraZero("preview-format", "rgb565");
        nativeCamera.openCamera(0, 640, 480, 30, 0);

        // An RGB565 frame is 2 bytes per pixel, and it must not reach the engine.
        shadowOf(openedCamera()).invokePreviewCallback(new byte[640 * 480 * 2]);

        assertTrue(engineLog().isEmpty());
    }

    private Camera openedCamera() {
        // This is the camera the bridge holds right now, read by reflection.
        return ReflectionHelpers.getField(nativeCamera, "mCamera");
    }

    private int openedId(int cameraId) {
        nativeCamera.open(cameraId);
        // This calls `open` directly, without the rest of the open sequence, and reports the id
        // the shadow last opened.
        return ShadowCamera.getLastOpenedCameraId();
    }

    private String appliedPreviewSize(int width, int height) {
        nativeCamera.openCamera(0, width, height, 30, 0);
        Camera.Size size = openedCamera().getParameters().getPreviewSize();
        return size.width + "x" + size.height;
    }

    private static void addCameras(int... facings) {
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Robolectric keeps a camera's parameters between opens, so this sets what camera 0 lists. */
    private static void listOnCameraZero(String key, String value) {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set(key, value);
        camera.setParameters(parameters);
        camera.release();
    }

    private static List<String> engineLog() {
        List<String> lines = new ArrayList<>();
        // The messages come back in log order, so assertions can compare whole lists.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlleRia-Plugin")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
