/*
 * Robolectric tests of the capture screen's requested orientation and of its runtime permission
 * request. In portrait the activity keeps sensor portrait. Under the land qualifier it asks for
 * fixed portrait, and its layout has no infoLayout view. Without granted permissions, a launch
 * requests the three permissions in PERMISSIONS with code 1000. The tests answer that request
 * directly through onRequestPermissionsResult.
 */
package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrientationAndPermissionsTest {
    /**
     * The order matters, because assertArrayEquals compares this array with the request element by
     * element.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.VIBRATE};

    @After
    public void reset() {
        CaptureRun.reset();
    }

    @Test
    public void portraitKeepsSensorPortrait() {
        IBScanCaptureActivity activity = CaptureRun.start(CaptureRun.intent("portrait"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeOnlyAsksForPortrait() {
        IBScanCaptureActivity activity = CaptureRun.start(CaptureRun.intent("landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNull(activity.findViewById(R.id.infoLayout));
    }

    private static IBScanCaptureActivity startWithoutPermissions() {
        // Uses launch, not start, so nothing is granted and the activity has to ask.
        IBScanCaptureActivity activity = CaptureRun.launch(CaptureRun.intent("permissions"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        return activity;
    }

    @Test
    public void missingPermissionsAreAskedForAndAGrantIsShown() {
        IBScanCaptureActivity activity = startWithoutPermissions();
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The grant message is a toast posted to the UI thread, so the looper must run before it
        // can be read.
        CaptureRun.idle();
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionsAskToAllowThemAll() {
        IBScanCaptureActivity activity = startWithoutPermissions();
        // One denial is enough to bring up the dialog asking for all permissions, even though the
        // other two are granted.
        activity.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        CaptureRun.idle();
        assertEquals("Please Allow ALL permission on app setting",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
