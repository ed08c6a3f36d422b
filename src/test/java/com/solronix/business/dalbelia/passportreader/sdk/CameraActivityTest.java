/*
 * Drives CameraActivity with Robolectric's shadow camera. setUp mounts external storage and makes
 * binding to RecogService return the binder of a real service instance. open builds the activity
 * with the intent from newIntent, creates the surface and gives the camera three supported preview
 * sizes before calling surfaceChanged. One test feeds preview frames around a shutter click and
 * checks the result intent; the other reads which preview size the activity chose for a portrait
 * 4:3 screen.
 */
package com.solronix.business.dalbelia.passportreader.sdk;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solronix.business.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dalbelia.idcard.android.RecogService;

/**
 * Scanning an identity card with the camera, started as the card screens start it; the
 * recognition SDK's stand-in holds no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private CameraActivity camera;
    private SurfaceHolder holder;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the service bound by the screen, as the system would start it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RecogService.class),
                Robolectric.setupService(RecogService.class).onBind(null));
    }

    /**
     * Opens the screen as OpenFormalCardActivity does and brings up the preview on a screen of
     * the given size, the camera offering 1280x720, 960x720 and 640x480.
     */
    private Camera open(String qualifiers) {
        // The qualifiers are set before the activity is built, so its resources and display
        // metrics reflect the requested screen size and orientation.
        RuntimeEnvironment.setQualifiers(qualifiers);
        camera = Robolectric.buildActivity(CameraActivity.class, CameraActivity.newIntent(
                RuntimeEnvironment.getApplication(), 2, "DEV_CODE", true, true, true)).setup().get();
        SurfaceView surface = camera.findViewById(R.id.surfaceViwe);
        holder = surface.getHolder();
        // surfaceCreated is called by hand, and only then is the activity's private field camera
        // read and configured.
        camera.surfaceCreated(holder);
        Camera device = ReflectionHelpers.getField(camera, "camera");
        Camera.Parameters parameters = device.getParameters();
        // The focus mode and sizes are set after the device exists but before surfaceChanged. The
        // preview size chosen in surfaceChanged can therefore only come from these three.
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).addSupportedPreviewSize(960, 720);
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        // The surface always reports 800x600, whatever qualifiers were set, so only the screen
        // configuration differs between tests.
        camera.surfaceChanged(holder, 0, 800, 600);
        return device;
    }

    @Test
    public void photoIsRefusedWithoutLicence() throws Exception {
        Camera device = open("w800dp-h480dp-mdpi");
        ShadowCamera shadow = shadowOf(device);
        Camera.Size size = device.getParameters().getPreviewSize();
        // The buffer is sized width*height*3/2, which matches the camera's default NV21 preview
        // format. For example, a 1280x720 preview needs 1,382,400 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        shadow.invokePreviewCallback(frame);
        camera.findViewById(R.id.imbtn_photograph).performClick();
        shadow.invokePreviewCallback(frame);
        waitUntil(camera::isFinishing);
        // The code is RESULT_OK even though the scan failed; the outcome travels in the Success
        // and Exception extras.
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // The default of true means a missing Success extra also fails this check.
        assertFalse(result.getBooleanExtra("Success", true));
        // The expected text is the exception1 string followed by the suffix -10601.
        assertEquals(camera.getString(R.string.exception1) + "-10601", result.getStringExtra("Exception"));
    }

    @Test
    public void portraitFourByThreeScreenGetsAFourByThreePreview() {
        // On a 480x640 portrait screen, both 960x720 and 640x480 have the 4:3 shape. The larger
        // one is expected, and 1280x720 is passed over.
        Camera.Size size = open("w480dp-h640dp-mdpi").getParameters().getPreviewSize();
        assertEquals(960, size.width);
        assertEquals(720, size.height);
    }
}
