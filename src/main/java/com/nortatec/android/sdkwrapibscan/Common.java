/*
 * Static helpers for the capture screen. They log under one tag and parse integers with a
 * fallback. UI changes are posted through Activity.runOnUiThread, so threads other than the UI
 * thread can call them. They also vibrate, and they convert between finger numbers 1 to 10,
 * two-letter codes and readable labels. The finger lookups rely on the two parallel lists: a code
 * and a label at the same index name the same finger, and that finger's number is the index plus
 * one.
 */
package com.nortatec.android.sdkwrapibscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for the capture screen. The view helpers post to the UI thread, because the
 * scanner's callbacks call them from the scanner's own thread.
 */
public class Common {
    private static final String TAG = "SDKWrapIBScan";

    // Standard finger positions 1 to 10, in index order; 0 stands for none of them.
    private static final List<String> FINGER_CODES = Arrays.asList(
            "RT", "RI", "RM", "RR", "RL", "LT", "LI", "LM", "LR", "LL");
    /**
     * Must keep the same order as FINGER_CODES, because both lookups turn a list index into the
     * same finger number.
     */
    private static final List<String> FINGER_LABELS = Arrays.asList(
            "Right Thumb", "Right Index", "Right Middle", "Right Ring", "Right Little",
            "Left Thumb", "Left Index", "Left Middle", "Left Ring", "Left Little");
    private static final String FINGER_LABEL_UNKNOWN = "Unknown";

    public static void logMsg(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Returns the fallback for null as well as for malformed text, since Integer.parseInt throws
     * NumberFormatException for both; ("RI", 3) gives 3 and (null, 2) gives 2.
     */
    public static int tryParseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * The dialog is built inside the posted Runnable, so the Activity must still be alive when the
     * UI thread runs it; the OK button only dismisses it.
     */
    public static void makeAlert(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public static void makeToast(final Activity activity, final String text, final int length) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, length).show();
            }
        });
    }

    /**
     * The Boolean is unboxed only when the Runnable runs, so a null value would throw on the UI
     * thread rather than in the caller.
     */
    public static void setEnabled(final Activity activity, final View view, final Boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(enabled);
            }
        });
    }

    /**
     * The view is looked up on the calling thread and the change is then posted; an id not in the
     * layout gives a null view, which fails only when the Runnable runs.
     */
    public static void setEnabled(Activity activity, int id, Boolean enabled) {
        setEnabled(activity, activity.findViewById(id), enabled);
    }

    public static void setVisibleInvisible(final Activity activity, final View view, final Boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE, so a hidden view keeps its space in the layout.
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    public static void setVisibleInvisible(Activity activity, int id, Boolean visible) {
        setVisibleInvisible(activity, activity.findViewById(id), visible);
    }

    public static void setText(final Activity activity, final Button button, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setText(text);
            }
        });
    }

    public static void doVibrate(Context context, long milliseconds) {
        // Does nothing when getSystemService gives no vibrator.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /** "RI" gives 2; a code that is no finger gives 0. */
    public static int getFingerNumberByLabelTwoCharacter(String code) {
        // indexOf gives -1 for a code not in the list, and adding one turns that into the 0 "no
        // finger" number; "LL" at index 9 gives 10.
        return FINGER_CODES.indexOf(code) + 1;
    }

    /** "Right Index" gives 2; a label that is no finger gives 0. */
    public static int getFingerNumberByLabel(String label) {
        return FINGER_LABELS.indexOf(label) + 1;
    }

    /** 2 gives "Right Index"; a number outside 1 to 10 gives "Unknown". */
    public static String getFingerLabel(int fingerNumber) {
        // The upper bound is the list size, 10, so 0 and 11 both get the unknown label, which
        // getFingerNumberByLabel maps back to 0.
        if (fingerNumber < 1 || fingerNumber > FINGER_LABELS.size()) {
            return FINGER_LABEL_UNKNOWN;
        }
        return FINGER_LABELS.get(fingerNumber - 1);
    }
}
