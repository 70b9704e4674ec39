/*
 * Base activity that locks the screen to sensor portrait and, while resumed, turns raw orientation
 * degrees into portrait and reverse-portrait events. onCreate creates an OrientationEventListener,
 * onResume enables it and onPause disables it. Its callback goes to onDeviceOrientationChanged.
 * That method calls onPortrait or onReversePortrait only when the subclass implements
 * OrientationChangeListener and the new band differs from the last one reported.
 */
package com.nortatec.android.sdkwrapibscan;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.OrientationEventListener;

/**
 * Keeps the screen in sensor portrait. While resumed it tells the activity, when it implements
 * OrientationChangeListener, each time the device turns to portrait or to reverse portrait.
 */
public class SensorPortraitActivity extends Activity {
    public interface OrientationChangeListener {
        void onPortrait();
        void onReversePortrait();
    }

    private static final int PORTRAIT = 0;
    private static final int REVERSE_PORTRAIT = 180;

    private OrientationEventListener m_orientationEventListener;
    /**
     * Starts as ORIENTATION_UNKNOWN, which matches neither 0 nor 180, so the first reading that
     * falls in a band always fires a callback.
     */
    private int m_iLastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        m_orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                onDeviceOrientationChanged(degrees);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_orientationEventListener.enable();
    }

    @Override
    protected void onPause() {
        // Disabled before super.onPause, so no sensor callback arrives once the activity is
        // paused.
        m_orientationEventListener.disable();
        super.onPause();
    }

    /** Degrees within 45 of 0 are portrait, within 45 of 180 reverse portrait; others are ignored. */
    void onDeviceOrientationChanged(int degrees) {
        if (!(this instanceof OrientationChangeListener) || degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        int orientation;
        // The bands are inclusive: 45 and 315 count as portrait, 135 and 225 as reverse portrait.
        // 100 degrees is ignored and leaves the last orientation unchanged, so a turn from 0 to
        // 100 and back to 10 fires nothing.
        if (degrees <= 45 || degrees >= 315) {
            orientation = PORTRAIT;
        } else if (degrees >= 135 && degrees <= 225) {
            orientation = REVERSE_PORTRAIT;
        } else {
            return;
        }
        if (orientation == m_iLastOrientation) {
            return;
        }
        m_iLastOrientation = orientation;
        if (orientation == PORTRAIT) {
            ((OrientationChangeListener) this).onPortrait();
        } else {
            ((OrientationChangeListener) this).onReversePortrait();
        }
    }
}
