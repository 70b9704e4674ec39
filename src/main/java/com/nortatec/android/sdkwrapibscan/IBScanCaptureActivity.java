/*
 * Runs a fingerprint capture session on a USB scanner through the IBScan SDK and hands the outcome
 * back to the calling Activity as result extras. onCreate reads Intent extras that pick the mode
 * (serial-number only, enroll, verify, login, two single fingers), lists the devices and starts a
 * timer thread that clicks the capture button once. That click opens the device on a worker thread
 * and builds a one-step capture sequence, which beginCaptureImage starts. The SDK listener
 * callbacks then draw previews and quality colors and deliver the final image, which is checked
 * for duplicates and NFIQ and then either accepted or held for recapture. OK and Cancel both lead
 * to doFinish, which saves PNG and WSQ files, releases the device, sets the result and finishes.
 * The UI thread, the timer thread, the init thread and the SDK callbacks share the m_b* flags and
 * m_nCurrentCaptureStep, where -1 means no capture is running.
 */
package com.nortatec.android.sdkwrapibscan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.ibscancommon.IBCommon;
import com.jalvonix.ibscanultimate.IBScan;
import com.jalvonix.ibscanultimate.IBScanDevice;
import com.jalvonix.ibscanultimate.IBScanDeviceListener;
import com.jalvonix.ibscanultimate.IBScanException;
import com.jalvonix.ibscanultimate.IBScanListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * The activity is its own scan and device listener, so every SDK callback lands on this instance;
 * setIBScanDevice registers it on each device object it stores.
 */
public class IBScanCaptureActivity extends SensorPortraitActivity implements SensorPortraitActivity.OrientationChangeListener, IBScanListener, IBScanDeviceListener {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the runtime permission
     * answer sent from onCreate.
     */
    private static final int IB_PERMISSION_REQUEST_CODE = 1000;

    /**
     * Runtime permissions requested all together whenever any one of them is not yet granted.
     */
    private String[] IB_REQUIRED_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE
    };

    /**
     * Sentinel for "no spinner position". It is also the starting m_nSelectedDevIndex, so the
     * first device selection never equals the stored index and is always processed.
     */
    final protected static int __INVALID_POS__ = -1;
    /**
     * Default NFIQ text. Its substring from index 1 ("-0-0-0") is appended after a computed score,
     * so a score of 3 is shown as "3-0-0-0".
     */
    final protected static String __NFIQ_DEFAULT__ = "0-0-0-0";
    final protected static String __NA_DEFAULT__ = "n/a";
    /**
     * Tick length of the timer thread. The auto-live click, the quality redraw, the clear-platen
     * blink and the inactivity check all run at this rate.
     */
    final protected int __TIMER_STATUS_DELAY__ = 500; // miliseconds
    /**
     * Label of the only capture sequence offered. OnMsg_CaptureSeqStart compares the selected
     * spinner text with it to decide whether to add a capture step.
     */
    final protected String CAPTURE_SEQ_FLAT_SINGLE_FINGER = "Single flat finger";

    /**
     * Beep kinds that OnMsg_Beep dispatches to the _Beep* methods.
     */
    final protected int __BEEP_FAIL__ = 0;
    final protected int __BEEP_SUCCESS__ = 1;
    final protected int __BEEP_OK__ = 2;
    final protected int __BEEP_DEVICE_COMMUNICATION_BREAK__ = 3;
    /**
     * Key values compared in devicePressedKeyButtons against the pressedKeyButtons argument.
     */
    final protected int __LEFT_KEY_BUTTON__ = 1;
    final protected int __RIGHT_KEY_BUTTON__ = 2;

    /**
     * Lock states. doCapture and the init thread treat LOCKED and KEY_INVALID the same way;
     * _UpdateCaptureSequences only ever sets LOCKED or UNLOCKED.
     */
    final protected int DEVICE_LOCKED= 1;
    final protected int DEVICE_UNLOCKED = 2;
    final protected int DEVICE_KEY_INVALID = 4;
    // IBScan object for general ibScan functions, such as enumerating devices.
    private IBScan m_ibScan;
    // IBScanDevice object for device-specific functions.

    private IBScanDevice m_ibScanDevice;
    // Layout objects.
    private TextView[] m_txtFingerQuality = new TextView[FINGER_QUALITIES_COUNT];
    /**
     * Preview image view; OnMsg_DrawImage sizes each bitmap from its measured width and height.
     */
    private ImageView m_imgPreview;

    /**
     * Lock icon, shown by _UpdateCaptureSequences when the selected device description reports
     * isLocked.
     */
    private ImageView m_imgDeviceLocked;
    /**
     * Device spinner entries. Entry 0 is a placeholder, so spinner position p maps to SDK device
     * index p - 1.
     */
    protected ArrayList<String> m_arrUsbDevices;
    /**
     * Capture-sequence spinner entries; entry 0 is a placeholder, and selecting it hides the
     * capture button.
     */
    protected ArrayList<String> m_arrCaptureSeq;
    // Canvas size (image view) in view
    protected int m_leftMargin;                // start X for image (left margin)
    /**
     * Together with m_leftMargin, the offset of the drawn image inside the preview bitmap, set by
     * _CalculateScaleFactors.
     */
    protected int m_topMargin;                // start Y for image (top margin)
    /**
     * Ratio of drawn width to source image width; segment corners and the rolling line are
     * multiplied by it before the margins are added.
     */
    protected double m_scaleFactor;
    /**
     * Set when the accepted image came from a manual capture; returned as the CaptureOverride or
     * Capture2Override extra.
     */
    private Boolean m_bCaptureOverride = false;
    /**
     * Copy of m_bCaptureOverride for the first finger in two-finger mode, taken when the first OK
     * is pressed.
     */
    private Boolean m_bCaptureOverride_FirstFinger = false;
    /**
     * Device spinner position last processed, placeholder included. doCapture subtracts one to get
     * the SDK index.
     */
    protected int m_nSelectedDevIndex;
    /**
     * Image type of the running capture step. The roll overlay and the duplicate-table calls read
     * it.
     */
    protected IBScanDevice.ImageType m_ImageType;
    protected IBScanDevice.LedState m_LedState;
    private Spinner m_cboUsbDevices;
    private Spinner m_cboCaptureSeq;
    private TextView m_txtDeviceCount;
    private TextView m_txtFrameTime;
    private TextView m_txtNFIQ;
    private TextView m_txtSDKVersion;
    protected String m_minSDKVersion;
    /**
     * Refreshed from the device description in _UpdateCaptureSequences and checked before opening
     * a device.
     */
    protected int m_nDeviceLockState;  // variable to track device lock/unlock state
    private Window m_oWindow;
    /**
     * True while a device is being opened. Capture requests are refused, and the selectors are
     * disabled in OnMsg_UpdateDisplayResources.
     */
    protected boolean m_bInitializing;
    /**
     * Set by the first cancel press while the device is still initializing; OnMsg_CaptureSeqNext
     * and scanDeviceInitProgress read it.
     */
    private boolean m_bCancelInitializing;
    /**
     * Counts cancel presses during initialization to pick the toast text in btnCancel_Click.
     */
    private int m_iCancelInitializingClickCount;
    /**
     * Time of the first cancel press during initialization; after 10 seconds a later press cancels
     * outright.
     */
    private Date m_dCancelInitializingFirstClick;
    /**
     * Current image message; _DrawOverlay_ImageText turns it into overlay text.
     */
    protected String m_strImageMessage;
    /**
     * True while the device reports fingers on the platen; it drives the blinking red border.
     */
    protected boolean m_bNeedClearPlaten;
    /**
     * Toggled on every timer tick while the platen must be cleared, so the border in
     * _DrawOverlay_WarningOfClearPlaten blinks.
     */
    protected boolean m_bBlank;
    /**
     * Customer key passed to setCustomerKey when the device is locked; an empty key stops
     * initialization.
     */
    protected String m_strCustomerKey;
    // Used for automating workflow from an Intent.
    private int m_iNFIQ;
    /**
     * NFIQ cut-off. A score below it passes auto-next, and a score at or above it asks for
     * recapture.
     */
    private int m_iNFIQThreshold;
    /**
     * Set by IsFingerprintDuplicate when the device finds the new image matches the stored one.
     */
    private Boolean m_bDuplicateFingerprint;
    private String m_sAppName;
    /**
     * Comma-separated two-character finger codes from the AllowedFingers extra;
     * SetAllowedFingersToScreen turns them into spinner labels.
     */
    private String m_sAllowedFingers;
    private String m_sFPFileNameBMP;
    private String m_sFPFileNameWSQ;
    private String m_sFPFileNameBMP2;
    private String m_sFPFileNameWSQ2;
    /**
     * Finger number of the current spinner selection. 0 means nothing is selected, and doFinish
     * then refuses to save.
     */
    private int m_iFinger;
    /**
     * Time of the last result image; formatted into CaptureDT or Capture2DT.
     */
    private Date m_dCaptureDT = new Date();
    private Date m_dCaptureDT_FirstFinger = new Date();
    private int m_iFinger1;
    private int m_iFinger2;
    /**
     * Labels shown in the finger spinner. The spinner position indexes this list in
     * m_spinFingerItemSelectedListener.
     */
    private ArrayList<String> m_sFingers;
    private Boolean m_bUserFingerEnroll;
    private Boolean m_bUserFingerVerify;
    private Boolean m_bUserFingerLogin;
    /**
     * Serial-number mode. No capture is started; the timer thread clicks OK as soon as a serial
     * number is known.
     */
    private Boolean m_bGetSerialNumber;
    /**
     * Serial number taken from device enumeration. With several devices the last one listed wins.
     * It is returned as DeviceId.
     */
    private String m_sDeviceSerialNumber;
    private String m_sScannerSDK;
    /**
     * Serial number passed in by the caller; when it differs, doFinish adds NewDeviceId.
     */
    private String m_sPreviousDeviceSerialNumber;
    private Boolean m_bFPCaptureVibrate;
    private Boolean m_bFPCaptureBeep;
    private Boolean m_bFPCaptureAutoNext;
    private Boolean m_bFPCaptureNFIQScore;
    private Boolean m_bPreventDuplicates;
    private Boolean m_bTestMode;
    private Boolean m_bLive;
    private Boolean m_bFPAllowManualCapture;
    /**
     * Set by doManualCapture just before it feeds the result handler, which reads it to treat the
     * image as an override.
     */
    private Boolean m_bManualCaptureStarted;
    /**
     * Minutes without activity before the session ends; onCreate clamps it and converts it to
     * m_iAutoStopSeconds.
     */
    private int m_iAutoLogoffMinutes;
    /**
     * Inactivity limit in seconds checked by the timer thread; zero or negative disables it.
     */
    private int m_iAutoStopSeconds;
    /**
     * Reset on button presses and on each final image; the timer thread measures inactivity from
     * it.
     */
    private Date m_dLastActivity;
    /**
     * Arms one automatic click of the capture button by the timer thread.
     */
    private Boolean m_bDoAutoLive;
    /**
     * Makes the timer thread wait one tick after arming before the automatic click.
     */
    private Boolean m_bDoAutoLiveSkipFirst;
    /**
     * When true and the device is idle, the capture button reads "Recapture" and OK is shown.
     */
    private Boolean m_bRecapture;
    /**
     * Set when a good image is received; doFinish saves files only when this and m_bOK are both
     * true.
     */
    private Boolean m_bCaptured;
    /**
     * Set by OK and cleared by cancel; returned as the Captured extra.
     */
    private Boolean m_bOK;
    /**
     * Two-finger mode: doFinish keeps the first image on the first OK and saves both on the
     * second.
     */
    private Boolean m_bCaptureTwoSingleFingers;
    /**
     * True once the first finger is kept; it switches prompts, the finger list and the duplicate
     * check to the second finger.
     */
    private Boolean m_bCaptureTwoSingleFingers_FirstFingerCaptured;
    /**
     * Set once a capture can start (or in serial mode once a serial is known). Until then cancel
     * uses the wait-for-init path.
     */
    private Boolean m_bInitHappened;
    /**
     * Set by initialization, begin-capture or communication failures; returned to the caller and
     * lets cancel act at once.
     */
    private Boolean m_bInitErrorHappened;
    /**
     * Returned as IOErrorHappened; set on the same failures as m_bInitErrorHappened.
     */
    private Boolean m_bIOErrorHappened;
    /**
     * Returned as ErrorMessage on every finish, even when nothing failed.
     */
    private String m_sErrorMessageToReturn;
    /**
     * Helpers that return int put their failure text here and return 1; callers show it in the
     * status bar.
     */
    private String m_sLastError;

    private Button m_btnCapture;
    private Button m_btnOK;
    private Spinner m_spinFinger;
    private TextView m_txtInstructions;
    /**
     * Latest image from the result handler; saved by doFinish and used by the NFIQ and duplicate
     * checks.
     */
    private IBScanDevice.ImageData m_lastResultImage;
    /**
     * First finger's image kept in two-finger mode until both images are written.
     */
    private IBScanDevice.ImageData m_lastResultImage_TwoSingleFingers_FirstFinger;
    /**
     * Per-position quality states (four entries, one per quality view). Reset to not-present at
     * each capture step and recolored by OnMsg_DrawFingerQuality.
     */
    protected IBScanDevice.FingerQualityState[] m_FingerQuality = new IBScanDevice.FingerQualityState[]{
            IBScanDevice.FingerQualityState.FINGER_NOT_PRESENT,
            IBScanDevice.FingerQualityState.FINGER_NOT_PRESENT,
            IBScanDevice.FingerQualityState.FINGER_NOT_PRESENT,
            IBScanDevice.FingerQualityState.FINGER_NOT_PRESENT,
    };
    /**
     * Steps of the capture sequence; rebuilt by OnMsg_CaptureSeqStart and indexed by
     * m_nCurrentCaptureStep.
     */
    protected Vector<CaptureInfo> m_vecCaptureSeq = new Vector<CaptureInfo>();
    /**
     * Index of the running step in m_vecCaptureSeq, or -1 when idle. Many checks treat -1 as "no
     * capture active".
     */
    protected int m_nCurrentCaptureStep = -1;
    /**
     * Last UI values, restored by _PopulateUI. It is set to null in onDestroy.
     */
    private AppData m_savedData = new AppData();
    private Bitmap m_BitmapImage;
    /**
     * Segment corners from the last result, drawn by _DrawOverlay_ResultSegmentImage.
     */
    protected IBScanDevice.SegmentPosition[] m_SegmentPositionArray;
    /**
     * Number of entries of m_SegmentPositionArray to draw, taken from detectedFingerCount.
     */
    protected int m_nSegmentImageArrayCount = 0;

    /**
     * Defaults for a fresh instance; onCreate replaces most of the workflow settings from the
     * Intent.
     */
    public IBScanCaptureActivity() {
        m_nSelectedDevIndex = __INVALID_POS__;
        m_bSkipOnCreate = false;
        m_bInitializing = false;
        m_bCancelInitializing = false;
        m_iCancelInitializingClickCount = 0;
        m_dCancelInitializingFirstClick = new Date();
        m_strImageMessage = "";
        m_bNeedClearPlaten = false;
        m_bBlank = false;
        m_strCustomerKey = "";
        m_minSDKVersion = "";
        m_nDeviceLockState = DEVICE_UNLOCKED;

        // m_iNFIQ stays 0 whenever NFIQ scoring is off, so the auto-next check passes on quality.
        m_iNFIQ = 0;    // default value for initial call
        m_iNFIQThreshold = 5;  // default NFIQ 5 is needed for Recapture
        m_bDuplicateFingerprint = false;
        m_sAppName = "MobileID";
        m_sAllowedFingers = "RT,RI,RM,LT,LI,LM";
        m_sFPFileNameBMP = ""; // path and filename of BMP file to save
        m_sFPFileNameWSQ = ""; // path and filename of WSQ file to save
        m_sFPFileNameBMP2 = ""; // if (m_bCaptureTwoSingleFingers) path and filename of BMP file to save
        m_sFPFileNameWSQ2 = ""; // if (m_bCaptureTwoSingleFingers) path and filename of WSQ file to save
        m_iFinger = 0;
        m_iFinger1 = 0;  // if (m_bCaptureTwoSingleFingers)  when finger saved, the original finger is saved here
        m_iFinger2 = 0;  // if (m_bCaptureTwoSingleFingers)  number of the second finger
        m_sFingers = null;  // list of fingers not yet captured
        m_bUserFingerEnroll = false;
        m_bUserFingerVerify = false;
        m_bUserFingerLogin = false;
        m_bGetSerialNumber = false;
        m_sDeviceSerialNumber = "";
        // Replaced with the SDK version text by setSDKVersionInfo.
        m_sScannerSDK = "UNKNOWN";
        m_sPreviousDeviceSerialNumber = "";
        m_bFPCaptureVibrate = false;    // When finger print captured vibrate device
        m_bFPCaptureBeep = false;       // When finger print captured Beep
        m_bFPCaptureAutoNext = false;   // When enabled NFIQ auto returns less than NFIQ Threshold and SUCCESS
        m_bFPCaptureNFIQScore = false;  // When enabled NFIQ Score is calculated.
        m_bPreventDuplicates = false;
        m_bTestMode = false;
        m_bLive = false;
        m_bFPAllowManualCapture = false;  // When enabled, the capture button can take the live image manually.
        m_bManualCaptureStarted = false;  // True means Auto live is cancelled and Manual capture is started.
        // -1 disables the timeout until onCreate recomputes both values from the extra.
        m_iAutoLogoffMinutes = -1; //invalid default
        m_iAutoStopSeconds = -1;
        m_dLastActivity = new Date();
        m_bDoAutoLive = false;
        // Starting true means the first automatic capture waits one extra timer tick.
        m_bDoAutoLiveSkipFirst = true;
        m_bRecapture = false;
        m_bCaptured = false;
        m_bOK = false;
        m_bCaptureTwoSingleFingers = false;

        m_bCaptureTwoSingleFingers_FirstFingerCaptured = false;
        m_bInitHappened = false;
        m_bInitErrorHappened = false;
        m_bIOErrorHappened = false; // these are used when error happened so that calling program can decide what to do.
        m_sErrorMessageToReturn = "Device communication error; please try again.";
        m_sLastError = "";
    }

    /**
     * Sets portrait, then does the one-time setup: listener, permissions, UI, device list, Intent
     * settings, finger list and the timer thread. The step letters locate a failure in the error
     * text, e.g. "Error (OnCreate - n): ...".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String step = "b";
        try {
            m_dLastActivity = new Date();
            step = "c";
            Common.logMsg("onCreate");

            Common.logMsg("onCreate :: m_bSkipOnCreate = " + m_bSkipOnCreate);
            step = "e";
            // In landscape it only asks for portrait and returns before any setup. m_bSkipOnCreate
            // is still false, so a later onCreate in portrait does the setup.
            if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                step = "eLAND";
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            } else {
                step = "ePORT";
                setContentView(R.layout.ib_scan_port);
            }

            // Setup runs at most once per instance; onDestroy checks the same flag to skip cleanup
            // when setup never ran.
            if (m_bSkipOnCreate) {
                Common.logMsg("onCreate :: m_bSkipOnCreate return");
                return;
            } else {
                m_bSkipOnCreate = true;
                Common.logMsg("onCreate 2 :: m_bSkipOnCreate = " + m_bSkipOnCreate);
                step = "d";

                // Create IBScan object
                m_ibScan = IBScan.getInstance(getApplicationContext());
                // Registers for attach, count-change, permission and init-progress callbacks.
                m_ibScan.setScanListener(this);

                // The whole array is requested on the first missing permission and the loop stops;
                // the answer comes back to onRequestPermissionsResult.
                for (String permission : IB_REQUIRED_PERMISSIONS) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(IB_REQUIRED_PERMISSIONS, IB_PERMISSION_REQUEST_CODE);
                        break;
                    }
                }

                // Prevent display from turning off.
                m_oWindow = this.getWindow();
                // Keeps the screen on during capture; doFinish clears the flag.
                m_oWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                step = "f";
                _InitUIFields();
                step = "g";
                OnMsg_SetStatusBarMessage("Initializing scanner ...");
                step = "h";
                // Asks for USB permission for each attached scanner that lacks it; the answer
                // arrives through scanDevicePermissionGranted.
                UsbManager usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
                for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                    if (IBScan.isScanDevice(usbDevice)) {
                        if (!usbManager.hasPermission(usbDevice)) {
                            m_ibScan.requestPermission(usbDevice.getDeviceId());
                        }
                    }
                }
                step = "i";
                // Called on the UI thread, so the runOnUiThread inside runs at once and the device
                // spinner is filled before _PopulateUI.
                OnMsg_UpdateDeviceList(false);
                step = "j";
                // On a fresh instance m_savedData holds defaults, so this mostly sets the SDK
                // version text and neutral quality colors.
                _PopulateUI();

                step = "k";
                Intent intent = this.getIntent();

                // String extras that are absent come back as null; boolean and int extras fall
                // back to the defaults shown.
                m_sAppName = intent.getStringExtra("AppName");
                m_bGetSerialNumber = intent.getBooleanExtra("GetSerialNumber", false);
                m_bUserFingerEnroll = intent.getBooleanExtra("UserFingerEnroll", false);
                m_bUserFingerVerify = intent.getBooleanExtra("UserFingerVerify", false);
                m_bUserFingerLogin = intent.getBooleanExtra("UserFingerLogin", false);
                m_bCaptureTwoSingleFingers = intent.getBooleanExtra("CaptureTwoSingleFingers", false);
                m_sAllowedFingers = intent.getStringExtra("AllowedFingers");
                // The Finger extra arrives as a string and goes through Common.tryParseInt with 2
                // as its second argument.
                m_iFinger = Common.tryParseInt(intent.getStringExtra("Finger"),2);
                m_sFPFileNameBMP = intent.getStringExtra("FPFileNameBMP");
                m_sFPFileNameWSQ = intent.getStringExtra("FPFileNameWSQ");
                // Second finger and its file paths are read only in two-finger mode.
                if (m_bCaptureTwoSingleFingers) {
                    m_iFinger2 = Common.tryParseInt(intent.getStringExtra("Finger2"),3);
                    m_sFPFileNameBMP2 = intent.getStringExtra("FPFileNameBMP2");
                    m_sFPFileNameWSQ2 = intent.getStringExtra("FPFileNameWSQ2");
                }
                m_bFPCaptureBeep = intent.getBooleanExtra("FPCaptureBeep", false);
                // Vibrate, auto-next and NFIQ scoring default to on when the caller does not set
                // them.
                m_bFPCaptureVibrate = intent.getBooleanExtra("FPCaptureVibrate", true);
                m_bFPCaptureAutoNext = intent.getBooleanExtra("FPCaptureAutoNext", true);
                m_bFPCaptureNFIQScore = intent.getBooleanExtra("FPCaptureNFIQScore", true);
                // The threshold extra is honored only when NFIQ scoring is on; otherwise 5 is
                // used.
                m_iNFIQThreshold = (m_bFPCaptureNFIQScore) ? intent.getIntExtra("FPCaptureNFIQThreshold", 5) : 5;
                m_sPreviousDeviceSerialNumber = intent.getStringExtra("PreviousDeviceId");
                this.m_iAutoLogoffMinutes = intent.getIntExtra("AutoLogoffMinutes", 0);
                m_bPreventDuplicates = intent.getBooleanExtra("PreventDuplicates", false);
                m_bFPAllowManualCapture = intent.getBooleanExtra("FPAllowManualCapture", false);
                m_bTestMode = intent.getBooleanExtra("TestMode", false);
                // Outside test mode 0 or any value above 3 becomes 3, e.g. 10 gives 3 minutes,
                // which is 180 seconds. In test mode 0 stays 0 and disables the timeout.
                if (!m_bTestMode) {
                    if (this.m_iAutoLogoffMinutes == 0 || this.m_iAutoLogoffMinutes > 3) {
                        this.m_iAutoLogoffMinutes = 3;
                    }
                }
                this.m_iAutoStopSeconds = this.m_iAutoLogoffMinutes * 60;

                // Serial-number and login modes skip NFIQ scoring, whatever the extra said.
                if (m_bGetSerialNumber) {
                    m_bFPCaptureNFIQScore = false;
                } else if (m_bUserFingerLogin) {
                    m_bFPCaptureNFIQScore = false;
                }

                step = "l";
                // Logs the active modes for tracing.
                if (m_bGetSerialNumber) {
                    Common.logMsg("m_bGetSerialNumber ");
                }

                if (m_bUserFingerEnroll) {
                    Common.logMsg("m_bUserFingerEnroll ");
                }

                if (m_bUserFingerVerify) {
                    Common.logMsg("m_bUserFingerVerify ");
                }

                if (m_bUserFingerLogin) {
                    Common.logMsg("m_bUserFingerLogin ");
                }

                if (m_bCaptureTwoSingleFingers) {
                    Common.logMsg("m_bCaptureTwoSingleFingers ");
                }

                if (m_bPreventDuplicates) {
                    Common.logMsg("m_bPreventDuplicates ");
                }

                step = "m";
                // The listener is attached before the adapter is set, so selections keep m_iFinger
                // in step with the spinner.
                m_spinFinger.setOnItemSelectedListener(m_spinFingerItemSelectedListener);
                // fingers user told us can be captured
                step = "n";
                // A failure here (for example no AllowedFingers extra, so split fails) stops setup
                // before the timer thread starts.
                if (SetAllowedFingersToScreen() != 0) {
                    _SetStatusBarMessage("Error - " + m_sLastError);
                    return;
                }

                step = "o";
                // Arms the automatic first capture except in serial-number mode, where only the
                // serial is needed.
                m_bDoAutoLive = !m_bGetSerialNumber;
                m_bRecapture = false;

                step = "p";
                Common.logMsg("onCreate threadTask.start");
                // The thread is kept so onDestroy can interrupt it.
                _TimerTaskThreadCallback threadTask = new _TimerTaskThreadCallback(__TIMER_STATUS_DELAY__);
                threadTask.start();
                m_threadTimerTask = threadTask;
            }
        } catch (Exception ex) {
            // The step letter tells how far setup got before the exception.
            m_sLastError = "Error (OnCreate - " + step + "): " + ex.getMessage();
            _SetStatusBarMessage(m_sLastError);
            Common.makeAlert(IBScanCaptureActivity.this, "Error", m_sLastError);
            return;
        }
        Common.logMsg("onCreate done");
    }

    // When any text is clicked it should pop up a dialog box giving full text, in case it is clipped on device
    private void txtOnClick(String sTxt) {
        try {
            Common.makeAlert(IBScanCaptureActivity.this, "", sTxt);
        } catch (Exception ex) {
            m_sLastError = "Error (txt.Click): " + ex.getMessage();
            Common.makeAlert(IBScanCaptureActivity.this, "Error", m_sLastError);
            return;
        }
    }

    @Override
    public void onPortrait() {
    }

    @Override
    public void onReversePortrait() {
    }

    /**
     * Nothing is carried over a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return null;
    }

    /**
     * Rebuilds the finger spinner from the allowed codes and preselects m_iFinger if it is in the
     * list. In two-finger mode, once the first finger is kept, that finger is left out; e.g.
     * "RT,RI,RM" with RI kept gives labels for RT and RM only. Returns 0, or 1 with m_sLastError.
     */
    private int SetAllowedFingersToScreen() {
        try {
            m_sFingers = new ArrayList<String>();
            String[] arrFingers = m_sAllowedFingers.split(",");
            for (int i = 0; i < arrFingers.length; i++) {
                Boolean bAddFinger = true;  // assume allowed unless contraindicated
                if (m_bCaptureTwoSingleFingers_FirstFingerCaptured) {
                    // Compared by finger number, because the list holds labels and m_iFinger1
                    // holds a number.
                    if (m_iFinger1 == Common.getFingerNumberByLabelTwoCharacter(arrFingers[i]))
                        bAddFinger = false;
                }
                // if by now we know we are supposed to add it, then add it
                if (bAddFinger)
                    m_sFingers.add(Common.getFingerLabel(Common.getFingerNumberByLabelTwoCharacter(arrFingers[i])));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text_layout, m_sFingers);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_spinFinger.setAdapter(adapter);
            // If m_iFinger is not among the labels, the spinner keeps its default position.
            if (m_sFingers.contains(Common.getFingerLabel(m_iFinger))) {
                m_spinFinger.setSelection(((ArrayAdapter<String>) m_spinFinger.getAdapter()).getPosition(Common.getFingerLabel(m_iFinger)));
            }

            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (SetAllowedFingersToScreen): " + ex.getMessage();
            return 1;
        }
    }

    /**
     * Hides Capture and OK first so a second tap cannot start another action. While live, the
     * button takes a manual capture; otherwise it starts or restarts a capture.
     * OnMsg_UpdateDisplayResources shows the buttons again later.
     */
    public void btnCapture_Click(View v) {
        try {
            Common.logMsg("btnCapture_Click()");
            Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, false);
            Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, false);
            Common.setEnabled(IBScanCaptureActivity.this, R.id.btnOK, false);
            Common.setVisibleInvisible(IBScanCaptureActivity.this, R.id.btnOK, false);

            m_dLastActivity = new Date();
            // A new capture starts without override; only the manual path sets it again.
            m_bCaptureOverride = false;

            if (m_bLive) {
                if (doManualCapture() != 0) {
                    _SetStatusBarMessage(m_sLastError);
                    Common.makeAlert(IBScanCaptureActivity.this, "Manual Capture Error", m_sLastError);
                    return;
                }
            } else {
                // Clears the recapture state so the idle button reads "Capture" again afterwards.
                m_bRecapture = false;
                if (doCapture() != 0) {
                    _SetStatusBarMessage(m_sLastError);
                    return;
                }
            }
            Common.logMsg("btnCapture_Click() complete");
        } catch (Exception ex) {
            m_sLastError = "Error (btnCapture_Click): " + ex.getMessage();
            _SetStatusBarMessage(m_sLastError);
            return;
        }
    }

    /**
     * Starts a capture and returns 0, or 1 with m_sLastError. If no device is open it launches the
     * open thread, which then starts the sequence; otherwise it starts the sequence directly.
     */
    private int doCapture() {
        try {

            Common.logMsg("doCapture()");
            if (m_bInitializing) {
                m_sLastError = "Initialization already in progress (doCapture)...";
                Common.logMsg("doCapture() return - " + m_sLastError);
                return 1;
            }

            // Position 0 is the placeholder, so iDev below 0 means no scanner is selected.
            int iDev = m_cboUsbDevices.getSelectedItemPosition() - 1;
            if (iDev < 0) {
                m_sLastError = "Scanner not present";
                Common.logMsg("doCapture() return - " + m_sLastError);
                return 1;
            }

            Common.logMsg("doCapture() m_nCurrentCaptureStep = " + m_nCurrentCaptureStep);
            // Only a running step can have an active capture, so the device is queried only when
            // the step is not -1.
            if (m_nCurrentCaptureStep != -1) {
                try {
                    if (getIBScanDevice().isCaptureActive()) {
                        m_sLastError = "Already capturing (doCapture)";
                        Common.logMsg("doCapture() return - " + m_sLastError);
                        return 1;
                    }
                } catch (IBScanException exIsCaptureActive) {
                    m_sLastError = "IBScanDevice.takeResultImageManually() returned exception " +
                            exIsCaptureActive.getType().toString();
                    _SetStatusBarMessage(m_sLastError);
                    Common.logMsg("doCapture() return - " + m_sLastError);
                    return 1;
                }
            }
            m_bCaptured = false;

            // m_bInitializing is set before the thread starts, so a second tap is refused at once
            // by the check above.
            if (getIBScanDevice() == null) {
                Common.logMsg("doCapture() set m_bInitializing = true");
                m_bInitializing = true;

                // Locked devices are refused here before any open attempt.
                if (m_nDeviceLockState == DEVICE_LOCKED || m_nDeviceLockState == DEVICE_KEY_INVALID) {
                    m_sLastError = "Scanner is locked";
                    Common.logMsg("doCapture() return - " + m_sLastError);
                    return 1;
                }

                Common.logMsg("doCapture() start _InitializeDeviceThreadCallback thread m_nSelectedDevIndex = " + m_nSelectedDevIndex);
                Common.logMsg("doCapture() start _InitializeDeviceThreadCallback thread (" + (m_nSelectedDevIndex - 1) + ")");
                // Converts the spinner position to an SDK index, e.g. position 1 opens device 0.
                _InitializeDeviceThreadCallback thread = new _InitializeDeviceThreadCallback(m_nSelectedDevIndex - 1);
                thread.start();
            } else {
                Common.logMsg("doCapture() call OnMsg_CaptureSeqStart()");
                OnMsg_CaptureSeqStart();
            }
            Common.logMsg("doCapture() call OnMsg_UpdateDisplayResources()");
            // Refreshes selectors and buttons for the new initializing or running state.
            OnMsg_UpdateDisplayResources();
            Common.logMsg("doCapture() complete");
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doCapture): " + ex.getMessage();
            Common.logMsg("doCapture() return - " + m_sLastError);
            return 1;
        }
    }

    /**
     * Takes the live image immediately. captureImageExtended returns six objects that are cast in
     * order (status, image, type, finger count, segment images, segment positions) and passed
     * straight into the same result handler the SDK callback uses; the capture is then cancelled.
     * It does nothing unless a step is running and the device reports capture active. Returns 0,
     * or 1 with m_sLastError.
     */
    private int doManualCapture() {
        String step = "a";
        try {
            Common.logMsg("doManualCapture()");
            if (m_bInitializing) {
                m_sLastError = "Initialization already in progress (doManualCapture)...";
                Common.logMsg("doManualCapture() return - " + m_sLastError);
                return 1;
            }

            int iDev = m_cboUsbDevices.getSelectedItemPosition() - 1;
            if (iDev < 0) {
                m_sLastError = "Scanner not present";
                Common.logMsg("doManualCapture() return - " + m_sLastError);
                return 1;
            }

            Common.logMsg("doManualCapture() m_nCurrentCaptureStep = " + m_nCurrentCaptureStep);
            if (m_nCurrentCaptureStep != -1) {
                try {
                    step = "b";
                    if (getIBScanDevice().isCaptureActive()) {
                        step = "c";
                        // Must be set before the handler runs, because the handler reads it to
                        // accept the image as an override.
                        m_bManualCaptureStarted = true;
                        try {
                            step = "f";
                            if (m_bFPCaptureBeep) {
                                OnMsg_Beep(__BEEP_SUCCESS__);
                            }
                            step= "f2";
                            _SetStatusBarMessage("Manual acquisition completed, postprocessing..");
                            step= "f3";
                            Object[] objects = getIBScanDevice().captureImageExtended();

                            deviceImageResultExtendedAvailable(
                                    getIBScanDevice(),
                                    (IBScanException)objects[0],
                                    (IBScanDevice.ImageData)objects[1],
                                    (IBScanDevice.ImageType)objects[2],
                                    (Integer)objects[3],
                                    (IBScanDevice.ImageData[]) objects[4],
                                    (IBScanDevice.SegmentPosition[]) objects[5]
                                    );

                            step = "g";
                            // Leaving live mode makes the capture button leave its "Manual
                            // Capture" role.
                            m_bLive = false;

                            // The handler clicks OK through runOnUiThread, which runs at once on
                            // the UI thread, so doFinish may already have released the device and
                            // cleared the reference.
                            if (getIBScanDevice() !=null ) {
                                getIBScanDevice().cancelCaptureImage();
                            }

                        } catch (IBScanException exManualCapture) {
                            // The step letter shows which call failed: f3 is the capture, g the
                            // cancel.
                            m_sLastError = "Manual Capture (" + step + ") returned exception: " + exManualCapture.getType().toString();
                            _SetStatusBarMessage(m_sLastError);
                            Common.logMsg("doManualCapture() return - " + m_sLastError);
                            return 1;
                        }
                    }
                } catch (IBScanException exManualCapture) {
                    m_sLastError = "Manual Capture (" + step + ") returned exception: " + exManualCapture.getType().toString();
                    _SetStatusBarMessage(m_sLastError);
                    Common.logMsg("doManualCapture() return - " + m_sLastError);
                    return 1;
                }
            }
            Common.logMsg("doManualCapture() complete");
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doManualCapture): " + ex.getMessage();
            Common.logMsg("doManualCapture() return - " + m_sLastError);
            return 1;
        }
    }

    /**
     * Shows the whole status text in an alert, since the instruction view can clip it.
     */
    public void txtInstructions_Click(View v) {
        try {
            TextView textView = (TextView) v;
            String str = textView.getText().toString();
            Common.makeAlert(IBScanCaptureActivity.this, "", str);
        } catch (Exception ex) {
            m_sLastError = "Error (txtInstructions_Click): " + ex.getMessage();
            _SetStatusBarMessage(m_sLastError);
            Common.makeAlert(IBScanCaptureActivity.this, "Error", m_sLastError);
            return;
        }
    }

    /**
     * Hides both buttons, marks the capture accepted and runs doFinish. In two-finger mode the
     * first OK returns without finishing; auto-live is re-armed and the second finger is captured.
     */
    public void btnOK_Click(View v) {
        try {
            Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, false);
            Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, false);
            Common.setEnabled(IBScanCaptureActivity.this, R.id.btnOK, false);
            Common.setVisibleInvisible(IBScanCaptureActivity.this, R.id.btnOK, false);

            m_dLastActivity = new Date();
            m_bRecapture = false;
            m_bOK = true;
            if (doFinish() == 1) {
                _SetStatusBarMessage(m_sLastError);
            }
        } catch (Exception ex) {
            m_sLastError = "Error (btnOK_Click): " + ex.getMessage();
            _SetStatusBarMessage(m_sLastError);
            return;
        }
    }

    /**
     * Cancel while initialization has neither succeeded nor failed only marks the request.
     * OnMsg_CaptureSeqNext sees the mark once the device is ready and calls this again, and by
     * then m_bInitHappened is true. Presses within 10 seconds only show toasts: press 1 marks,
     * presses 2 and 3 show "Returning...", press 4 onward shows "Hang tight". A press 10 or more
     * seconds after the first cancels directly.
     */
    public void btnCancel_Click(View v) {
        try {
            m_dLastActivity = new Date();

            if (!m_bInitHappened && !m_bInitErrorHappened)  // case where device is still initializing
            {
                m_iCancelInitializingClickCount++;

                if (!m_bCancelInitializing) {
                    _SetStatusBarMessage("Returning...");
                    m_dCancelInitializingFirstClick = new Date();
                    m_bCancelInitializing = true;
                    return;
                }

                // Whole seconds since the first cancel press; e.g. 12500 ms gives 12.
                int iElapsedSeconds = (int) ((new Date().getTime() - m_dCancelInitializingFirstClick.getTime()) / 1000);
                if (iElapsedSeconds < 10) {
                    if (m_iCancelInitializingClickCount > 3) {
                        Common.makeToast(IBScanCaptureActivity.this, "Hang tight.... returning.... please wait.... (" + m_iCancelInitializingClickCount + ")", Toast.LENGTH_SHORT);
                    } else {
                        Common.makeToast(IBScanCaptureActivity.this, "Returning... please wait... (" + m_iCancelInitializingClickCount + ")", Toast.LENGTH_SHORT);
                    }
                    return;
                } else {
                     OnMsg_SetStatusBarMessage("Returning...");
                }
            }
            // Reached after initialization has succeeded or failed, or after the 10-second wait.
            doCancel();
        } catch (Exception ex) {
            m_sLastError = "Error (btnCancel_Click): " + ex.getMessage();
            _SetStatusBarMessage(m_sLastError);
            return;
        }
    }

    /**
     * Clears captured, OK and live, so doFinish saves no file and returns Captured=false.
     */
    private void doCancel() {
        try {
            m_bLive = false;
            m_bCaptured = false;
            m_bOK = false;
            if (doFinish() == 1) {
                _SetStatusBarMessage(m_sLastError);
            }
        } catch (Exception ex) {

            m_sLastError = "Error (doCancel): " + ex.getMessage();
            _SetStatusBarMessage(m_sLastError);
            return;
        }
    }

    /**
     * Ends the session, except for the first OK in two-finger mode: that pass keeps the first
     * image, date, override and finger, rebuilds the finger list without it, resets state, re-arms
     * auto-live and returns 0. Otherwise it saves files when captured and accepted, clears the
     * duplicate table, releases the device, sets the result extras and finishes. Returns 1 with
     * m_sLastError on any failure; the step letter in the text locates it.
     */
    private int doFinish() {
        String step = "a";
        try {
            m_dLastActivity = new Date();
            step = "b";

            Common.logMsg("doFinish()");

            // First OK of a two-finger session, not in serial-number mode.
            if (m_bCaptureTwoSingleFingers && m_bOK && m_bCaptured && (!m_bCaptureTwoSingleFingers_FirstFingerCaptured) && (!m_bGetSerialNumber)) {
                // A finger must be selected so the kept image can be labelled.
                if (0 == m_iFinger) {
                    m_sLastError = "Select the finger captured.";
                    return 1;
                } else {
                    m_iFinger1 = m_iFinger;
                    m_lastResultImage_TwoSingleFingers_FirstFinger = m_lastResultImage;
                    m_dCaptureDT_FirstFinger = m_dCaptureDT;
                    m_bCaptureOverride_FirstFinger = m_bCaptureOverride;
                    m_bCaptureTwoSingleFingers_FirstFingerCaptured = true;
                    step = "f";
                    // remove finger image from memory to prepare for second finger
                    m_lastResultImage = null;  // clean slate

                    // Cleared until the second result handler sets a new time.
                    m_dCaptureDT = null;

                    // preselect second finger
                    m_iFinger = m_iFinger2;
                    step = "g";
                    // fingers user told us can be captured
                    if (SetAllowedFingersToScreen() != 0)
                    {
                        return 1;
                    }
                    step = "h";
                    m_bCaptured = false;   // reset capture indicator
                    m_bOK = false;         // reset OK indicator
                    // Marks the device idle so the next doCapture starts a fresh sequence on the
                    // still-open device.
                    m_nCurrentCaptureStep = -1;
                    step = "i";
                    // The timer thread clicks Capture one tick after skipping, so the second
                    // capture starts without a user tap.
                    m_bDoAutoLiveSkipFirst = true;
                    m_bDoAutoLive = true;
                    return 0;
                }
            }

            step = "k";
            // Save only when a good image was received and accepted; cancel and serial-number mode
            // skip this.
            if (m_bCaptured && m_bOK && (!m_bGetSerialNumber)) {
                if (0 == m_iFinger) {
                    m_sLastError = "Select the finger captured.";
                    return 1;
                }
                else {
                    step = "l";
                    // Delete any earlier files before saving
                    File oDeleteFilePNG = new File(m_sFPFileNameBMP);
                    if (oDeleteFilePNG.exists())
                        oDeleteFilePNG.delete();
                    File oDeleteFileWSQ = new File(m_sFPFileNameWSQ);
                    if (oDeleteFileWSQ.exists())
                        oDeleteFileWSQ.delete();

                    // save is different depending on if one wants one or two files
                    step = "m";
                    // Single finger: the last image goes to the primary PNG and WSQ paths.
                    if (!m_bCaptureTwoSingleFingers) {
                        if (_SavePngImage(m_lastResultImage, m_sFPFileNameBMP) != 0) {
                            return 1;
                        }
                        if (_SaveWsqImage(m_lastResultImage, m_sFPFileNameWSQ) != 0) {
                            return 1;
                        }
                    } else {  // in the case where two files are needed
                        // Two fingers: the kept first image goes to the primary paths and the
                        // current image to the "2" paths.
                        step = "n";
                        File oDeleteFilePNG2 = new File(m_sFPFileNameBMP2);
                        if (oDeleteFilePNG2.exists())
                            oDeleteFilePNG2.delete();
                        File oDeleteFileWSQ2 = new File(m_sFPFileNameWSQ2);
                        if (oDeleteFileWSQ2.exists())
                            oDeleteFileWSQ2.delete();

                        if (_SavePngImage(m_lastResultImage_TwoSingleFingers_FirstFinger, m_sFPFileNameBMP) != 0) {
                            return 1;
                        }
                        if (_SaveWsqImage(m_lastResultImage_TwoSingleFingers_FirstFinger, m_sFPFileNameWSQ) != 0) {
                            return 1;
                        }
                        step = "o";
                        if (_SavePngImage(m_lastResultImage, m_sFPFileNameBMP2) != 0) {
                            return 1;
                        }
                        if (_SaveWsqImage(m_lastResultImage, m_sFPFileNameWSQ2) != 0) {
                            return 1;
                        }

                        // Drops the image references once written.
                        m_lastResultImage_TwoSingleFingers_FirstFinger = null;
                    }

                    m_lastResultImage = null;
                }
            }

            step = "p";
            // Clears the stored entry from the device duplicate table.
            if (m_bPreventDuplicates) {
                step = "q";
                doRemoveFingerImage();
            }

            step = "r";
            Common.logMsg("doFinish() call _ReleaseDevice");
            // Retry releasing the device up to 10 times
            for(int i = 0; i < 10; i++) {
                try {
                    Common.logMsg("doFinish() call _ReleaseDevice: " + i);
                    _ReleaseDevice();
                    Common.logMsg("doFinish() success  _ReleaseDevice: " + i);
                    break;
                } catch (IBScanException exReleaseDevice) {
                    Common.logMsg("doFinish() _ReleaseDevice Exception: " + exReleaseDevice.getMessage());
                }
            }

            step = "s";
            // Month-day-year with 24-hour time, used for the CaptureDT strings.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            // Return result to calling program
            Intent returnIntent = new Intent();
            // Extras are strings such as "true" or "false"; only NewDeviceId is put as a boolean.
            returnIntent.putExtra("Captured", m_bOK.toString());

            // Publish initialized/failure unrelated to what was captured
            returnIntent.putExtra("InitHappened", m_bInitHappened.toString());
            returnIntent.putExtra("InitErrorHappened", m_bInitErrorHappened.toString());
            returnIntent.putExtra("IOErrorHappened", m_bIOErrorHappened.toString());
            step = "t2";
            returnIntent.putExtra("ErrorMessage", m_sErrorMessageToReturn);
            if (!m_bGetSerialNumber) {
                step = "u";
                if (m_bOK) {
                    // In two-finger mode Finger is the kept first finger and Finger2 is the
                    // current selection; the dates and overrides pair the same way.
                    if (m_bCaptureTwoSingleFingers) {
                        returnIntent.putExtra("Finger", String.valueOf(m_iFinger1));
                        returnIntent.putExtra("Finger2", String.valueOf(m_iFinger));
                        returnIntent.putExtra("CaptureDT", sdf.format(m_dCaptureDT_FirstFinger));
                        returnIntent.putExtra("Capture2DT", sdf.format(m_dCaptureDT));
                        returnIntent.putExtra("CaptureOverride", m_bCaptureOverride_FirstFinger.toString());
                        returnIntent.putExtra("Capture2Override", m_bCaptureOverride.toString());
                    } else {
                        returnIntent.putExtra("Finger", String.valueOf(m_iFinger));
                        returnIntent.putExtra("CaptureDT", sdf.format(m_dCaptureDT));
                        returnIntent.putExtra("CaptureOverride", m_bCaptureOverride.toString());
                    }
                }

                step = "v";
                // New device info
                if (!m_sPreviousDeviceSerialNumber.equals(m_sDeviceSerialNumber)) {
                    returnIntent.putExtra("NewDeviceId", true);
                }
            }

            step = "w";
            // DeviceId and ScannerSDK are sent in every mode, including cancel.
            returnIntent.putExtra("DeviceId", m_sDeviceSerialNumber);
            returnIntent.putExtra("ScannerSDK", m_sScannerSDK);
            // The result is set before finish() so the caller receives it.
            setResult(RESULT_OK, returnIntent);

            step = "x";
            if (this.getIBScan() != null) {
                Common.logMsg("doFinish() - this.m_ibScan = null;");
                // Drops the IBScan reference; scanDeviceAttached returns early when it is null.
                this.m_ibScan = null;
            }
            step = "y";
            // Undoes the keep-screen-on flag set in onCreate.
            m_oWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            step = "z";
            Common.logMsg("doFinish() - finish()");
            finish();
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doFinish = " + step + "): " + ex.toString();
            return 1;
        }
    }

    /**
     * Removes entry 1 from the device duplicate table; failures are only logged.
     */
    private void doRemoveFingerImage() {
        try {
            if (getIBScanDevice() != null) {
                getIBScanDevice().removeFingerImage(1);
            }
        } catch (IBScanException exRemoveFingerImage) {
            Common.logMsg("doRemoveFingerImage() removeFingerImage IBSE Exception: " + exRemoveFingerImage.getMessage());
        } catch (Exception exRemoveFingerImage) {
            Common.logMsg("doRemoveFingerImage() removeFingerImage Exception: " + exRemoveFingerImage.getMessage());
        }
    }

    /**
     * Stores the image in the device duplicate table under entry 1 with the current image type,
     * the entry IsFingerprintDuplicate later compares against. Returns 0, or 1 with m_sLastError.
     */
    private int doAddFingerImage(IBScanDevice.ImageData lastResultImage) {
        try {
            if (getIBScanDevice() != null) {
                getIBScanDevice().addFingerImage(lastResultImage, 1, m_ImageType, true);
            }
        } catch (IBScanException exIbsException) {
            Common.logMsg("doAddFingerImage() addFingerImage IBSE Exception: " + exIbsException.toString());
            m_sLastError = "Error (doAddFingerImage - IBSE): " + exIbsException.toString();
            return 1;
        } catch (Exception exAddFingerImage) {
            Common.logMsg("doAddFingerImage() addFingerImage Exception: " + exAddFingerImage.getMessage());
            m_sLastError = "Error (doAddFingerImage - EX): " + exAddFingerImage.getMessage();
            return 1;
        }
        return 0;
    }

    /**
     * Cleans up only if setup ran: it stops the timer thread, releases the device, detaches
     * drawables and drops the saved data.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!m_bSkipOnCreate)
            return;

        try {
            if (m_threadTimerTask != null) {
                // The timer loop checks isInterrupted, and _Sleep sets the flag again when
                // interrupted during sleep, so the loop exits.
                m_threadTimerTask.interrupt();
            }
            // Retry releasing the device while it reports RESOURCE_LOCKED, up to 10 times
            for(int i = 0; i < 10; i++) {
                try {
                    _ReleaseDevice();
                    break;
                } catch (IBScanException ex) {
                    if (!ex.getType().equals(IBScanException.Type.RESOURCE_LOCKED)) {
                        break;
                    }
                }
            }
            // make sure variables are cleared
            unbindDrawables(findViewById(R.id.infoLayout));
            m_savedData = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Walks the view tree: it detaches background callbacks, clears ImageView bitmaps and empties
     * each ViewGroup after its children. AdapterView is not emptied because its removeAllViews
     * throws UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(null);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }

                if (!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        } catch (Exception ex) {
            m_sLastError = "Error (unbindDrawables): " + ex.getMessage();
            Common.makeToast(IBScanCaptureActivity.this, m_sLastError, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Back goes through the same cancel logic, including the wait while the device initializes;
     * the timer thread's timeout uses this path too.
     */
    @Override
    public void onBackPressed() {
        try {
            btnCancel_Click(null);
        } catch (Exception ex) {
            m_sLastError = "Error (onBackPressed): " + ex.getMessage();
            _SetStatusBarMessage(m_sLastError);
        }
    }

    /**
     * Only the first grant result is checked. A denial shows a dialog whose OK finishes the
     * activity and ends the process.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case IB_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showToastOnUiThread("Permission Granted", Toast.LENGTH_SHORT);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Warning")
                            .setMessage("Please Allow ALL permission on app setting")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());  // Close app
                                }
                            })
                            .create()
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Binds the layout views; it must run after setContentView. The four quality views match
     * FINGER_QUALITIES_COUNT, and the lock icon stays hidden until _UpdateCaptureSequences finds a
     * locked device.
     */
    private void _InitUIFields() {
        m_txtInstructions = findViewById(R.id.txtInstructions);
        m_spinFinger = findViewById(R.id.spinFinger);
        m_btnCapture = findViewById(R.id.btnCapture);
        m_btnOK = findViewById(R.id.btnOK);
        m_txtDeviceCount = findViewById(R.id.device_count);
        m_txtNFIQ = findViewById(R.id.txtNFIQ);
        m_txtFingerQuality[0] = findViewById(R.id.scan_states_color1);
        m_txtFingerQuality[1] = findViewById(R.id.scan_states_color2);
        m_txtFingerQuality[2] = findViewById(R.id.scan_states_color3);
        m_txtFingerQuality[3] = findViewById(R.id.scan_states_color4);
        m_txtFrameTime = findViewById(R.id.frame_time);
        m_txtSDKVersion = findViewById(R.id.version);
        m_imgPreview = findViewById(R.id.imgPreview);
        m_imgPreview.setBackgroundColor(PREVIEW_IMAGE_BACKGROUND);
        m_imgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        m_cboUsbDevices = findViewById(R.id.spinUsbDevices);
        m_cboCaptureSeq = findViewById(R.id.spinCaptureSeq);
        m_imgDeviceLocked = findViewById(R.id.locked);
        m_imgDeviceLocked.setVisibility(View.GONE);
    }

    private void _PopulateUI() {
        // Also stores the SDK version string later returned as ScannerSDK.
        setSDKVersionInfo();
        // m_savedData holds the last UI values; __INVALID_POS__ and null mean there is nothing to restore.
        if (m_savedData.usbDevices != __INVALID_POS__) {
            m_cboUsbDevices.setSelection(m_savedData.usbDevices);
        }
        if (m_savedData.captureSeq != __INVALID_POS__) {
            m_cboCaptureSeq.setSelection(m_savedData.captureSeq);
        }
        if (m_savedData.nfiq != null) {
            m_txtNFIQ.setText(m_savedData.nfiq);
        }
        if (m_savedData.frameTime != null) {
            m_txtFrameTime.setText(m_savedData.frameTime);
        }

        if (m_savedData.imageBitmap != null) {
            m_imgPreview.setImageBitmap(m_savedData.imageBitmap);
        }
        // Reapplies the last quality colors for all four positions.
        for (int i = 0; i < FINGER_QUALITIES_COUNT; i++) {
            m_txtFingerQuality[i].setBackgroundColor(m_savedData.fingerQualityColors[i]);
        }
        if (m_savedData.statusMessage != null) {
            _SetStatusBarMessage(m_savedData.statusMessage);
        }
    }

    protected IBScan getIBScan() {
        return this.m_ibScan;
    }

    protected IBScanDevice getIBScanDevice() {
        return this.m_ibScanDevice;
    }

    /**
     * Every stored device gets this activity as its listener; storing null clears the reference.
     */
    protected void setIBScanDevice(IBScanDevice device) {
        m_ibScanDevice = device;
        if (device != null) {
            device.setScanDeviceListener(this);
        }
    }

    /**
     * Can be called from any thread: the text is stored at once and the view update is posted to
     * the UI thread. Messages containing "Duplicate print" are shown in red, all others in black.
     */
    protected void _SetStatusBarMessage(final String strMessage) {
        int iColor = Color.BLACK;   // default color
        if (strMessage.contains("Duplicate print"))  // only duplicate prints get a different color for status message
        {
            iColor = Color.RED;
        }

        // Save status message so it can get retrieved when form resets
        if (m_savedData != null)
            m_savedData.statusMessage = strMessage;

        final int finalColor = iColor;  // a variable needs to be final in order to be accessed inside an inner class
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Common.logMsg("_SetStatusBarMessage");
                Common.logMsg(strMessage);
                if (m_txtInstructions != null) {
                    m_txtInstructions.setText(strMessage);
                    m_txtInstructions.setTextColor(finalColor);
                }
            }
        });
    }

    protected void _Log(String val) {
        Log.i("IBScan-Simple", val);
    }

    /**
     * Stores the overlay text and color in m_savedData.
     */
    protected void _SetOverlayText(String text, int color) {
        m_savedData.overlayText = text;
        m_savedData.overlayColor = color;
        IBScanCaptureActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns a w-by-h bitmap filled with opaque mid-grey, four bytes per pixel; e.g. 2x1 needs 8
     * bytes.
     */
    protected Bitmap _CreateBitmap(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            byte[] pixels = new byte[w * h * 4];
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    int offset = (i * w + j) * 4;
                    pixels[offset + 2] = (byte) 0X80;  //Blue
                    pixels[offset + 1] = (byte) 0X80;  //Green
                    pixels[offset] = (byte) 0X80;      //Red
                    pixels[offset + 3] = (byte) 0XFF;
                }
            }
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        }
        return bitmap;
    }

    /**
     * Fits the image inside the preview, keeps its aspect ratio and keeps the drawn width a
     * multiple of 4. Example: preview 320x300, image 800x750: the width ratio 0.4 equals the
     * height ratio 0.4, so scaledWidth = 300*800/750 = 320, startX stays 0, and m_scaleFactor =
     * 320/800 = 0.4. A preview larger than the image is first reduced to the image size and
     * centered.
     */
    protected void _CalculateScaleFactors(IBScanDevice.ImageData imageData, int iImagePreviewWidth, int iImagePreviewHeight) {
        int startX = 0;
        int startY = 0;
        int imageWidth = imageData.width;
        int imageHeight = imageData.height;

        int actualWidth = iImagePreviewWidth;
        int actualHeight = iImagePreviewHeight;

        if (iImagePreviewWidth > imageWidth) {
            actualWidth = imageWidth;
            startX = (iImagePreviewWidth - actualWidth) / 2;
        }

        if (iImagePreviewHeight > imageHeight) {
            actualHeight = imageHeight;
            startY = (iImagePreviewHeight - actualHeight) / 2;
        }

        if (((float) actualWidth / imageWidth) >= ((float) actualHeight / imageHeight)) {
            int scaledWidth = actualHeight * imageWidth / imageHeight;
            // Rounds down to a multiple of 4, e.g. 322 becomes 320; the difference is split into
            // the left margin.
            scaledWidth -= scaledWidth % 4;
            startX += (actualWidth - scaledWidth) / 2;
            actualWidth = scaledWidth;
        } else {
            // Height bound: the vertical slack is centered and the width rounded down to a
            // multiple of 4.
            startY += (actualHeight - actualWidth * imageHeight / imageWidth) / 2;
            actualWidth -= actualWidth % 4;
        }

        // The centering arithmetic can go negative, so margins are clamped at 0.
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        m_scaleFactor = (double) actualWidth / imageData.width;
        m_leftMargin = startX;
        m_topMargin = startY;
    }

    /**
     * Red text while the platen must be cleared, blue otherwise.
     */
    protected void _DrawOverlay_ImageText(Canvas canvas) {
        if (m_bNeedClearPlaten) {
            _SetOverlayText(m_strImageMessage, Color.RED);
        } else {
            _SetOverlayText(m_strImageMessage, Color.BLUE);
        }
    }

    /**
     * Draws a 20-pixel red frame only while a device is open, a capture is starting or running,
     * and the platen has fingers. Because m_bBlank flips every timer tick, the frame blinks at the
     * tick rate.
     */
    protected void _DrawOverlay_WarningOfClearPlaten(Canvas canvas, int left, int top, int right, int bottom) {
        if (getIBScanDevice() == null) {
            return;
        }

        boolean bIdle = !m_bInitializing && (m_nCurrentCaptureStep == -1);
        if (bIdle) {
            return;
        }

        if (m_bNeedClearPlaten && m_bBlank) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
            paint.setStrokeWidth(20);
            paint.setAntiAlias(true);
            canvas.drawRect(left, top, right - 1, bottom - 1, paint);
        }
    }

    /**
     * Only the final image gets overlays: for each detected finger, a green quadrilateral through
     * the four corners in the order top-left, top-right, bottom-right, bottom-left, scaled and
     * offset like the image.
     */
    protected void _DrawOverlay_ResultSegmentImage(Canvas canvas, IBScanDevice.ImageData imageData, int iImagePreviewWidth, int iImagePreviewHeight) {
        if (!imageData.isFinal) {
            return;
        }

        _CalculateScaleFactors(imageData, iImagePreviewWidth, iImagePreviewHeight);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(0, 128, 0));
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);

        for (int i = 0; i < m_nSegmentImageArrayCount; i++) {
            int topLeftX = (int) (m_SegmentPositionArray[i].x1 * m_scaleFactor) + m_leftMargin;
            int topRightX = (int) (m_SegmentPositionArray[i].x2 * m_scaleFactor) + m_leftMargin;
            int bottomRightX = (int) (m_SegmentPositionArray[i].x3 * m_scaleFactor) + m_leftMargin;
            int bottomLeftX = (int) (m_SegmentPositionArray[i].x4 * m_scaleFactor) + m_leftMargin;
            int topLeftY = (int) (m_SegmentPositionArray[i].y1 * m_scaleFactor) + m_topMargin;
            int topRightY = (int) (m_SegmentPositionArray[i].y2 * m_scaleFactor) + m_topMargin;
            int bottomRightY = (int) (m_SegmentPositionArray[i].y3 * m_scaleFactor) + m_topMargin;
            int bottomLeftY = (int) (m_SegmentPositionArray[i].y4 * m_scaleFactor) + m_topMargin;

            canvas.drawLine(topLeftX, topLeftY, topRightX, topRightY, paint);
            canvas.drawLine(topRightX, topRightY, bottomRightX, bottomRightY, paint);
            canvas.drawLine(bottomRightX, bottomRightY, bottomLeftX, bottomLeftY, paint);
            canvas.drawLine(bottomLeftX, bottomLeftY, topLeftX, topLeftY, paint);
        }
    }

    /**
     * Draws a vertical line at the rolling position during a roll capture: red while acquiring,
     * green when complete. It returns early when no step is running, the type is not roll, the
     * rolling info cannot be read, or the line position is not positive.
     */
    protected void _DrawOverlay_RollGuideLine(Canvas canvas, IBScanDevice.ImageData imageData, int iImagePreviewWidth, int iImagePreviewHeight) {
        if ((getIBScanDevice() == null) || (m_nCurrentCaptureStep == -1)) {
            return;
        }

        boolean bRollImage = (m_ImageType == IBScanDevice.ImageType.ROLL_SINGLE_FINGER);
        if (!bRollImage) {
            return;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        IBScanDevice.RollingData rollingInfo = null;
        try {
            rollingInfo = getIBScanDevice().getRollingInfo();
        } catch (IBScanException exIgnore) {
        }

        // An exception from getRollingInfo leaves rollingInfo null and no line is drawn.
        bRollImage = (rollingInfo != null);
        if (!bRollImage) {
            return;
        }

        bRollImage = (rollingInfo.rollingLineX > 0) && ((rollingInfo.rollingState == IBScanDevice.RollingState.TAKE_ACQUISITION) || (rollingInfo.rollingState == IBScanDevice.RollingState.COMPLETE_ACQUISITION));
        if (!bRollImage) {
            return;
        }

        _CalculateScaleFactors(imageData, iImagePreviewWidth, iImagePreviewHeight);
        int lineX = (int) (rollingInfo.rollingLineX * m_scaleFactor) + m_leftMargin;

        if (rollingInfo.rollingState == IBScanDevice.RollingState.TAKE_ACQUISITION) {
            paint.setColor(Color.RED);
        } else if (rollingInfo.rollingState == IBScanDevice.RollingState.COMPLETE_ACQUISITION) {
            paint.setColor(Color.GREEN);
        }

        if (rollingInfo.rollingLineX > -1) {
            paint.setStrokeWidth(4);
            canvas.drawLine(lineX, 0, lineX, iImagePreviewHeight, paint);
        }
    }

    /**
     * Four device beeps 150 ms apart when the device has a beeper. If the SDK throws, the phone
     * plays four alarm tones instead. It is reached through OnMsg_Beep, whose catch-all also
     * absorbs other exceptions such as a missing device.
     */
    protected void _BeepFail() {
        try {
            if (getIBScanDevice().getOperableBeeper() != IBScanDevice.BeeperType.BEEPER_TYPE_NONE) {
                getIBScanDevice().setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 12, 0, 0);
                _Sleep(150);
                getIBScanDevice().setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 6, 0, 0);
                _Sleep(150);
                getIBScanDevice().setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 6, 0, 0);
                _Sleep(150);
                getIBScanDevice().setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 6, 0, 0);
            }
        } catch (IBScanException exIgnore) {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 30);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300);
            _Sleep(450);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 150);
            _Sleep(300);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 150);
            _Sleep(300);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 150);
            _Sleep(150);
            toneG.release();
        }
    }

    /**
     * Two short device beeps 50 ms apart, or two phone tones if the SDK throws.
     */
    protected void _BeepSuccess() {
        try {
            if (getIBScanDevice().getOperableBeeper() != IBScanDevice.BeeperType.BEEPER_TYPE_NONE) {
                getIBScanDevice().setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 4, 0, 0);
                _Sleep(50);
                getIBScanDevice().setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 4, 0, 0);
            }
        } catch (IBScanException exIgnore) {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 30);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            _Sleep(150);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            _Sleep(100);
            toneG.release();
        }
    }

    /**
     * One short device beep, or one phone tone if the SDK throws.
     */
    protected void _BeepOk() {
        try {
            if (getIBScanDevice().getOperableBeeper() != IBScanDevice.BeeperType.BEEPER_TYPE_NONE) {
                getIBScanDevice().setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 4, 0, 0);
            }
        } catch (IBScanException exIgnore) {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 30);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            _Sleep(100);
            toneG.release();
        }
    }

    /**
     * Eight phone tones with 200 ms sleeps, about 1.6 seconds in all. The device is not used,
     * since this plays after communication has broken.
     */
    protected void _BeepDeviceCommunicationBreak() {
        for (int i=0;i<8;i++) {
            ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 30);
            toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            _Sleep(200);
            toneG.release();
        }
    }

    /**
     * Saves the NFIQ text for _PopulateUI and posts the view update.
     */
    protected void _SetTxtNFIQScore(String strNFIQ) {
        m_savedData.nfiq = strNFIQ;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_txtNFIQ.setText(strNFIQ);
            }
        });
    }

    /**
     * On interruption the interrupt flag is set again so loops that check it, like the timer
     * thread, still see it.
     */
    protected void _Sleep(int milisecond) {
        try {
            Thread.sleep(milisecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Appends one step to m_vecCaptureSeq; OnMsg_CaptureSeqNext runs steps in insertion order.
     */
    protected void _AddCaptureSeqVector(String PreCaptureMessage, IBScanDevice.ImageType imageType, int numOfFinger, String fingerName, IBCommon.FingerPosition fingerPosition) {
        CaptureInfo captureInfo = new CaptureInfo();
        captureInfo.PreCaptureMessage = PreCaptureMessage;
        captureInfo.ImageType = imageType;
        captureInfo.NumberOfFinger = numOfFinger;
        captureInfo.fingerName = fingerName;
        captureInfo.fingerPosition = fingerPosition;

        m_vecCaptureSeq.addElement(captureInfo);
    }

    /**
     * Rebuilds the capture-sequence spinner for the selected device. A product name in the fixed
     * set adds the single-finger sequence; any other product gets only the placeholder, which
     * keeps Capture hidden. It also refreshes the lock state and icon from the same device
     * description.
     */
    protected void _UpdateCaptureSequences() {
        try {
            int selIdx = (m_cboCaptureSeq != null) ? m_cboCaptureSeq.getSelectedItemPosition() : __INVALID_POS__;
            m_arrCaptureSeq = new ArrayList<String>();
            m_arrCaptureSeq.add("- Please select -");
            int iDev = m_cboUsbDevices.getSelectedItemPosition() - 1;
            IBScan.DeviceDesc desc = null;
            if (iDev > -1) {
                desc = this.getIBScan().getDeviceDescription(iDev);

                // All three name groups add the same single-finger entry.
                if (desc.productName.equals("WATSON") || desc.productName.equals("WATSON MINI")  ||
                        desc.productName.equals("SHERLOCK_ROIC") || desc.productName.equals("SHERLOCK")) {
                    m_arrCaptureSeq.add(CAPTURE_SEQ_FLAT_SINGLE_FINGER);
                } else if (desc.productName.equals("COLUMBO") || desc.productName.equals("COLUMBO MINI")  ||
                            desc.productName.equals("CURVE") || desc.productName.equals("DANNO") ||
                            desc.productName.equals("COLUMBO 2.0")) {
                    m_arrCaptureSeq.add(CAPTURE_SEQ_FLAT_SINGLE_FINGER);
                }
                else if (desc.productName.equals("HOLMES") || desc.productName.equals("KOJAK") || desc.productName.equals("FIVE-0") || desc.productName.equals("TF10") || desc.productName.equals("MF10")) {
                    m_arrCaptureSeq.add(CAPTURE_SEQ_FLAT_SINGLE_FINGER);
                }
            }
            // No device selected counts as unlocked and hides the icon.
            if (iDev >= 0) {
                if (desc.isLocked) {
                    this.m_nDeviceLockState = DEVICE_LOCKED;
                    m_imgDeviceLocked.setVisibility(View.VISIBLE);
                } else {
                    this.m_nDeviceLockState = DEVICE_UNLOCKED;
                    m_imgDeviceLocked.setVisibility(View.GONE);
                }
            } else {
                this.m_nDeviceLockState = DEVICE_UNLOCKED;
                m_imgDeviceLocked.setVisibility(View.GONE);

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text_layout, m_arrCaptureSeq);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_cboCaptureSeq.setAdapter(adapter);
            m_cboCaptureSeq.setOnItemSelectedListener(m_captureTypeItemSelectedListener);
            // A previous placeholder selection moves to the first real entry when there is one, so
            // a known device gets its sequence selected without user action.
            if (selIdx == 0 && m_cboCaptureSeq.getCount() > 1) {
                selIdx = 1;
            }
            if (selIdx > __INVALID_POS__) {
                m_cboCaptureSeq.setSelection(selIdx);
            }
            // Refreshes button states for the new selection.
            OnMsg_UpdateDisplayResources();
        } catch (IBScanException exIgnore) {
            exIgnore.printStackTrace();
        }
    }

    /**
     * Closes the device if it is open and drops the reference, then marks the session idle. If
     * close throws, the reset lines are skipped, which is why callers retry.
     */
    protected void _ReleaseDevice() throws IBScanException {
        Common.logMsg("_ReleaseDevice a");
        if (getIBScanDevice() != null) {
            Common.logMsg("_ReleaseDevice b");
            if (getIBScanDevice().isOpened()) {
                Common.logMsg("_ReleaseDevice c");
                getIBScanDevice().close();
                Common.logMsg("_ReleaseDevice d");

                setIBScanDevice(null);
                Common.logMsg("_ReleaseDevice e");
            }
        }
        Common.logMsg("_ReleaseDevice f");
        // The idle reset also happens when no device was open.
        m_nCurrentCaptureStep = -1;
        m_bInitializing = false;
        Common.logMsg("_ReleaseDevice g");
    }

    /**
     * WSQ-encodes the image to the path with the device encoder; only IBScanException is turned
     * into a return of 1.
     */
    protected int _SaveWsqImage(IBScanDevice.ImageData ibScanImage, String sFullFilePathName) {
        try {
            if (getIBScanDevice() == null) {
                m_sLastError = "Error (_SaveWsqImage): IBScan device is null";
            }
            if (ibScanImage == null) {
                m_sLastError = "Error (_SaveWsqImage): IBScan image is null";
            }
            getIBScanDevice().wsqEncodeToFile(sFullFilePathName, ibScanImage.buffer, ibScanImage.width, ibScanImage.height, ibScanImage.pitch, ibScanImage.bitsPerPixel, 500, 0.75, "");
        } catch (IBScanException ex) {
            ex.printStackTrace();
            m_sLastError = "Error (_SaveWsqImage): " + ex.getMessage();
            return 1;
        }
        return 0;
    }

    /**
     * Writes the image as PNG through its Bitmap form; any exception returns 1, and the stream is
     * closed in the finally block.
     */
    protected int _SavePngImage(IBScanDevice.ImageData ibScanImage, String sFullFilePathName) {
        FileOutputStream out = null;
        try {
            File oFile = new File(sFullFilePathName);
            if (ibScanImage == null)
            {
                m_sLastError = "Error (_SavePngImage): IBScan image is null";
            }
            out = new FileOutputStream(oFile);
            Bitmap outBitmap = ibScanImage.toBitmap();
            outBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ex) {
            ex.printStackTrace();
            m_sLastError = "Error (_SavePngImage): " + ex.getMessage();
            return 1;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * One step of the capture sequence, as read by OnMsg_CaptureSeqNext and the platen callback.
     */
    protected class CaptureInfo {
        IBScanDevice.ImageType ImageType;
        int NumberOfFinger;
        String fingerName;
        IBCommon.FingerPosition fingerPosition;
        String PreCaptureMessage;
    }

    /**
     * Last UI values kept so _PopulateUI can redraw them; the defaults mean there is nothing to
     * restore.
     */
    protected class AppData {
        public int usbDevices = __INVALID_POS__;
        public int captureSeq = __INVALID_POS__;
        public String nfiq = __NFIQ_DEFAULT__;
        public String frameTime = __NA_DEFAULT__;
        public Bitmap imageBitmap = null;
        public int[] fingerQualityColors = {PREVIEW_IMAGE_BACKGROUND,PREVIEW_IMAGE_BACKGROUND,PREVIEW_IMAGE_BACKGROUND, PREVIEW_IMAGE_BACKGROUND};
        public boolean imagePreviewImageClickable = false;
        public String overlayText = "";
        public int overlayColor = PREVIEW_IMAGE_BACKGROUND;
        public String statusMessage = "";

    }

    /**
     * Opens the selected device on its own thread and then starts the capture sequence. If the SDK
     * reports ALREADY_INITIALIZED, the device object already held is reused. SDK errors are shown
     * with a code and the step letter, flagged as init and IO errors, and end the session through
     * cancel.
     */
    class _InitializeDeviceThreadCallback extends Thread {
        private int devIndex;

        _InitializeDeviceThreadCallback(int devIndex) {
            this.devIndex = devIndex;
        }

        @Override
        public void run() {
            String step = null;
            try {
                step = "b";
                Common.logMsg("_InitializeDeviceThreadCallback() set m_bInitializing = true");
                // Set again here, though doCapture has already set it before start().
                m_bInitializing = true;

                step = "c";
                // For a locked device the customer key is sent first. An empty key stops here; a
                // setCustomerKey failure is only reported and the open is still attempted.
                if (m_nDeviceLockState == DEVICE_LOCKED || m_nDeviceLockState == DEVICE_KEY_INVALID) {
                    if (m_strCustomerKey == "") {
                        m_bInitializing = false;
                        OnMsg_UpdateDisplayResources();
                        _SetStatusBarMessage("Customer key not inserted");
                        return;
                    }
                    try {
                        getIBScan().setCustomerKey(devIndex, IBScan.HashType.SHA256, m_strCustomerKey);
                    } catch (IBScanException exSetCustomerKey) {
                        _SetStatusBarMessage("setCustomerKey returned exception " + exSetCustomerKey.getType().toString() + ".");
                    }

                }

                // If the device was already opened, reuse the current device object
                IBScanDevice ibScanDeviceNew = null;
                try {
                    step = "d";
                    Common.logMsg("_InitializeDeviceThreadCallback() this.devIndex = " + this.devIndex);
                    Common.logMsg("_InitializeDeviceThreadCallback() ibScanDeviceNew = getIBScan().openDevice");
                    // The device is opened on this thread, not on the UI thread.
                    ibScanDeviceNew = getIBScan().openDevice(this.devIndex);

                } catch (IBScanException exOpenDevice) {
                    // The device object already held is reused; with none held the attempt ends
                    // with a retry message.
                    if (exOpenDevice.getType().equals(IBScanException.Type.ALREADY_INITIALIZED)) {
                        ibScanDeviceNew = getIBScanDevice();
                        if (ibScanDeviceNew == null) {
                            m_sLastError = "Error: Device is already initialized and cannot be connected.  Try again.";
                            Common.logMsg(m_sLastError);
                            _SetStatusBarMessage(m_sLastError);
                            m_bInitializing = false;
                            return;
                        }
                    } else {
                        throw exOpenDevice;
                    }
                }
                step = "e";
                Common.logMsg("_InitializeDeviceThreadCallback() AFTER ibScanDeviceNew = getIBScan().openDevice");

                Common.logMsg("_InitializeDeviceThreadCallback() setIBScanDevice");
                // Registers this activity as the device listener before any capture begins.
                setIBScanDevice(ibScanDeviceNew);

                step = "f";
                Common.logMsg("_InitializeDeviceThreadCallback() set m_bInitializing = false");
                // Cleared before starting the sequence so the display update sees a ready device.
                m_bInitializing = false;
                step = "g";
                if (ibScanDeviceNew != null) {
                    step = "h";
                    m_LedState = getIBScanDevice().getOperableLEDs();

                    step = "i";
                    Common.logMsg("_InitializeDeviceThreadCallback() call OnMsg_CaptureSeqStart()");
                    // Posts the sequence start to the UI thread.
                    OnMsg_CaptureSeqStart();
                }
            } catch (IBScanException ex) {
                m_bInitializing = false;

                if (ex.getType().equals(IBScanException.Type.ALREADY_INITIALIZED)) {
                    // Codes combine the SDK error and the step letter, e.g. "-203.d" means the
                    // device was busy at openDevice.
                    _SetStatusBarMessage("[Error Code =-201." + step + "] Device initialization failed because already initialized and ready to be used.");
                } else if (ex.getType().equals(IBScanException.Type.DEVICE_ACTIVE)) {
                    _SetStatusBarMessage("[Error Code =-203." + step + "] Device initialization failed because in use by another thread/process.");
                } else if (ex.getType().equals(IBScanException.Type.USB20_REQUIRED)) {
                    _SetStatusBarMessage("[Error Code =-209." + step + "] Device initialization failed because SDK only works with USB 2.0.");
                } else if (ex.getType().equals(IBScanException.Type.DEVICE_HIGHER_SDK_REQUIRED)) {
                    try {
                        m_minSDKVersion = getIBScan().getRequiredSDKVersion(this.devIndex);
                        _SetStatusBarMessage("[Error Code =-214." + step + "] Devcie initialization failed because SDK Version " + m_minSDKVersion + " is required at least.");
                    } catch (IBScanException exGetRequiredSDKVersion) {
                    }
                } else {
                    try {
                        _SetStatusBarMessage("[Error code = " + ex.getType().toCode() + "." + step + "] Device initialization failed. " + getIBScan().getErrorString(ex.getType().toCode()));
                    } catch (IBScanException exGetErrorString) {
                        exGetErrorString.printStackTrace();
                    }
                }

                // With m_bInitErrorHappened set, the cancel below skips the wait-for-init branch
                // and finishes at once.
                m_bInitErrorHappened = true;
                m_bIOErrorHappened = true;
                m_sErrorMessageToReturn = "Device initialization error; please try again.";
                IBScanCaptureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnCancel_Click(null);
                    }
                });
            } catch (Exception ex) {
                m_sLastError = "Error (_InitializeDeviceThreadCallback): " + ex.getMessage();
                Common.logMsg(m_sLastError);
                _SetStatusBarMessage(m_sLastError);
                m_bInitializing = false;
                return;
            }
        }
    }

    /**
     * Background loop that ticks every timeInterval ms until interrupted. Each tick handles the
     * armed auto-capture click, or redraws quality and blinks the platen border while a device is
     * open. It then finishes serial-number mode once a serial is known and ends the session after
     * inactivity. The thread ends on interrupt, after the serial click, or after the timeout.
     */
    class _TimerTaskThreadCallback extends Thread {
        private int timeInterval;

        _TimerTaskThreadCallback(int timeInterval) {
            this.timeInterval = timeInterval;
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                // The first tick after arming only clears the skip flag; the next tick clicks
                // Capture. So the automatic capture starts one to two ticks (500 to 1000 ms) after
                // arming.
                if (m_bDoAutoLive && m_bDoAutoLiveSkipFirst) {
                    m_bDoAutoLiveSkipFirst = false;
                } else if (m_bDoAutoLive)
                {
                    Common.logMsg("m_bDoAutoLive is happening");
                    // Disarmed before posting so each arming produces one click.
                    m_bDoAutoLive = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_btnCapture.performClick();
                        }
                    });
                } else if (getIBScanDevice() != null)
                {
                    OnMsg_DrawFingerQuality();

                    if (m_bNeedClearPlaten) {
                        // Flips every tick while fingers are on the platen, so the red frame
                        // blinks.
                        m_bBlank = !m_bBlank;
                    }
                }

                _Sleep(timeInterval);

                // Serial-number mode needs no capture: once enumeration has set a serial, it marks
                // init done and clicks OK, which returns DeviceId.
                if (m_bGetSerialNumber && !m_sDeviceSerialNumber.isEmpty()) {
                    m_bInitHappened = true;
                    Common.logMsg("m_bGetSerialNumber - call btnOk.performClick()");
                    IBScanCaptureActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_btnOK.performClick();
                        }
                    });
                    return;
                }

                // Example: a 3-minute limit gives 180 seconds, so the session ends on the first
                // tick 181 seconds after the last recorded activity. If the device has not
                // finished initializing, the back press only counts as the first cancel press.
                if (m_iAutoStopSeconds > 0) {
                    int iElapsedSeconds = (int) ((new Date().getTime() - m_dLastActivity.getTime()) / 1000);
                    if (iElapsedSeconds > m_iAutoStopSeconds) {
                        OnMsg_SetStatusBarMessage("Timeout");
                        IBScanCaptureActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        });
                        return;
                    }
                }
            }
        }
    }

    /**
     * Posts the status update to the UI thread from any caller.
     */
    private void OnMsg_SetStatusBarMessage(final String strMessage)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _SetStatusBarMessage(strMessage);
            }
        });
    }

    /**
     * Posts the NFIQ text update to the UI thread.
     */
    private void OnMsg_SetTxtNFIQScore(final String strNFIQ)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _SetTxtNFIQScore(strNFIQ);
            }
        });
    }

    /**
     * Runs the chosen beep pattern on the UI thread. The patterns sleep between tones, so the UI
     * waits until they end; any exception is discarded.
     */
    private void OnMsg_Beep(final int iBeepType)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (iBeepType == __BEEP_FAIL__) {
                        _BeepFail();
                    } else if (iBeepType == __BEEP_SUCCESS__) {
                        _BeepSuccess();
                    } else if (iBeepType == __BEEP_OK__) {
                        _BeepOk();
                    } else if (iBeepType == __BEEP_DEVICE_COMMUNICATION_BREAK__) {
                        _BeepDeviceCommunicationBreak();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Maps the spinner position through m_sFingers to a finger number; nothing selected gives 0,
     * which doFinish rejects.
     */
    private AdapterView.OnItemSelectedListener m_spinFingerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            m_iFinger = Common.getFingerNumberByLabel(m_sFingers.get(position));
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            m_iFinger = 0;
        }
    };

    /**
     * Processes the device change, then remembers the position for _PopulateUI.
     */
    private AdapterView.OnItemSelectedListener m_cboUsbDevicesItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            OnMsg_cboUsbDevice_Changed();
            m_savedData.usbDevices = position;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            m_savedData.usbDevices = __INVALID_POS__;
        }
    };

    /**
     * The placeholder hides Capture; a real sequence shows it only once init has happened.
     */
    private AdapterView.OnItemSelectedListener m_captureTypeItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, false);
                Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, false);
            }
            else{
                Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, m_bInitHappened);
                Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, m_bInitHappened);
            }
            m_savedData.captureSeq = position;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            m_savedData.captureSeq = __INVALID_POS__;
        }
    };

    /**
     * Builds the sequence and starts it. The prompt comes from the first true flag in this order:
     * serial, enroll, verify, login, two-finger (first or second), test, default. A step is added
     * only when the selected sequence is the single-finger label; with none selected the vector is
     * empty and OnMsg_CaptureSeqNext goes straight back to idle. The step must be -1 beforehand so
     * the increment lands on step 0.
     */
    private void OnMsg_CaptureSeqStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Common.logMsg("OnMsg_CaptureSeqStart()");
                String PreCaptureMessage = "";
                if (getIBScanDevice() == null) {
                    Common.logMsg("OnMsg_CaptureSeqStart() getIBScanDevice() == null");
                    OnMsg_UpdateDisplayResources();
                    Common.logMsg("OnMsg_CaptureSeqStart() return");
                    return;
                }
                String strCaptureSequence = (m_cboCaptureSeq.getSelectedItemPosition() > __INVALID_POS__) ? m_cboCaptureSeq.getSelectedItem().toString() : "";

                m_vecCaptureSeq.clear();

                PreCaptureMessage = (m_bGetSerialNumber) ? "Capture finger so device serial number can be registered" :
                                    (m_bUserFingerEnroll) ? "Capture user finger for enrollment" :
                                    (m_bUserFingerVerify) ? "Capture user finger for enrollment verification" :
                                    (m_bUserFingerLogin) ? "Capture user finger for authentication" :
                                    (m_bCaptureTwoSingleFingers) ? ((m_bCaptureTwoSingleFingers_FirstFingerCaptured) ? "Capture second finger" : "Capture first finger") :
                                    (m_bTestMode) ? "TEST: Place finger on scanner." : "Place finger on scanner.";

                if (strCaptureSequence.equals(CAPTURE_SEQ_FLAT_SINGLE_FINGER)) {
                    _AddCaptureSeqVector(PreCaptureMessage, IBScanDevice.ImageType.FLAT_SINGLE_FINGER, 1, "SFF_Unknown", IBCommon.FingerPosition.UNKNOWN);
                }

                Common.logMsg("OnMsg_CaptureSeqStart() call OnMsg_CaptureSeqNext()");
                OnMsg_CaptureSeqNext();
            }
        });
    }

    /**
     * Moves to the next step. Past the end it goes idle and refreshes buttons. Otherwise it
     * disables spoof detection, checks the capture mode, handles a pending cancel and begins the
     * capture. A begin failure ends the session as a communication error.
     */
    private void OnMsg_CaptureSeqNext() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Common.logMsg("OnMsg_CaptureSeqNext()");
                if (getIBScanDevice() == null) {
                    Common.logMsg("OnMsg_CaptureSeqNext() getIBScanDevice() == null");
                    Common.logMsg("OnMsg_CaptureSeqNext() return");
                    return;
                }
                m_bBlank = false;
                for (int i = 0; i < FINGER_QUALITIES_COUNT; i++) {
                    m_FingerQuality[i] = IBScanDevice.FingerQualityState.FINGER_NOT_PRESENT;
                }
                m_nCurrentCaptureStep++;

                // With the one-step sequence, calling this after step 0 moves to 1, which is past
                // the end, so the sequence ends.
                if (m_nCurrentCaptureStep >= m_vecCaptureSeq.size()) {
                    m_nCurrentCaptureStep = -1;
                    OnMsg_UpdateDisplayResources();
                    return;
                } else {
                    try {
                        // Disable spoof detection
                        getIBScanDevice().setProperty(IBScanDevice.PropertyId.ENABLE_SPOOF, "FALSE");
                    } catch( IBScanException e ) {
                        e.printStackTrace();
                    }

                    try {
                        // Later steps get a 500 ms pause and a cleared image message before
                        // starting.
                        if (m_nCurrentCaptureStep > 0) { // Pause briefly before beginning a capture that is not the first one
                            _Sleep(500);
                            m_strImageMessage = "";
                        }

                        CaptureInfo captureStep = m_vecCaptureSeq.elementAt(m_nCurrentCaptureStep);
                        IBScanDevice.ImageResolution resolution = IBScanDevice.ImageResolution.RESOLUTION_500;

                        if (!getIBScanDevice().isCaptureAvailable(captureStep.ImageType, resolution)) {
                            _SetStatusBarMessage("The capture mode (" + captureStep.ImageType + ") is not available");
                            m_nCurrentCaptureStep = -1;
                            OnMsg_UpdateDisplayResources();
                            return;
                        }

                        Common.logMsg("OnMsg_CaptureSeqNext() m_bInitHappened = true;");
                        // The device is proven usable here, which enables the capture button and
                        // the direct cancel path.
                        m_bInitHappened = true;
                        // A cancel pressed during initialization is carried out now that the
                        // device is ready, before any capture starts.
                        if (m_bCancelInitializing) {
                            Common.logMsg("OnMsg_CaptureSeqNext() CancelInitializing happening");
                            btnCancel_Click(null);
                            return;
                        }
                        Common.logMsg("OnMsg_CaptureSeqNext() getIBScanDevice().beginCaptureImage");
                        getIBScanDevice().beginCaptureImage(captureStep.ImageType, resolution, 7);
                        String preCaptureMessageString = captureStep.PreCaptureMessage;
                        _SetStatusBarMessage(preCaptureMessageString);
                        m_strImageMessage = preCaptureMessageString;
                        m_ImageType = captureStep.ImageType;
                        // Live mode lets the button act as Manual Capture when the caller allows
                        // it.
                        m_bLive = true;
                        Common.logMsg("OnMsg_CaptureSeqNext() call OnMsg_UpdateDisplayResources()");
                        OnMsg_UpdateDisplayResources();
                    } catch (IBScanException exBeginCaptureImage) {
                        exBeginCaptureImage.printStackTrace();
                        _SetStatusBarMessage("Failed to execute beginCaptureImage() - " + exBeginCaptureImage.getMessage());
                        m_nCurrentCaptureStep = -1;
                        m_bLive = false;
                        m_bInitErrorHappened = true;
                        m_bIOErrorHappened = true;
                        m_sErrorMessageToReturn = "Device communication error (BeginCapture); please try again.";
                        IBScanCaptureActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnCancel_Click(null);
                            }
                        });
                        OnMsg_Beep(__BEEP_DEVICE_COMMUNICATION_BREAK__);
                    }
                }
            }
        });
    }

    /**
     * Acts only when the device spinner position really changed. It releases any open device,
     * since it belongs to the old selection, and rebuilds the capture sequences for the new one.
     */
    private void OnMsg_cboUsbDevice_Changed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_cboUsbDevices == null)
                    return;

                Common.logMsg("OnMsg_cboUsbDevice_Changed() m_nSelectedDevIndex was " + m_nSelectedDevIndex);
                Common.logMsg("OnMsg_cboUsbDevice_Changed() m_cboUsbDevices.getSelectedItemPosition() = " + m_cboUsbDevices.getSelectedItemPosition());

                if (m_nSelectedDevIndex == m_cboUsbDevices.getSelectedItemPosition())
                    return;

                m_nSelectedDevIndex = m_cboUsbDevices.getSelectedItemPosition();

                if (getIBScanDevice() != null) {
                    Common.logMsg("OnMsg_cboUsbDevice_Changed() getIBScanDevice() != null");
                    try {
                        _ReleaseDevice();
                    } catch (IBScanException exIgnore) {
                        exIgnore.printStackTrace();
                    }
                }
                _UpdateCaptureSequences();
            }
        });
    }

    /**
     * Returns 0 when IBScan is gone or the count call throws.
     */
    private int doGetDeviceCount() {
        int iDeviceCount = 0;
        try {
            if (getIBScan() != null) {
                iDeviceCount = getIBScan().getDeviceCount();
            }
        } catch (Exception ex) {
            iDeviceCount = 0;
        }
        return iDeviceCount;
    }

    /**
     * Rebuilds the device spinner from the SDK list and keeps the previous selection when its text
     * is still listed; e.g. the old entry found at SDK index 2 is selected at position 3. When
     * idle or on a configuration change it hides Capture and then forces the device-changed and
     * sequence refresh.
     */
    private void OnMsg_UpdateDeviceList(final boolean bConfigurationChanged) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A running or initializing session keeps its buttons and selection handling
                    // untouched.
                    boolean bClear = (!m_bInitializing && (m_nCurrentCaptureStep == -1)) || bConfigurationChanged;
                    if (bClear) {
                        Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, false);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, false);
                    }

                    int selIdx = (m_cboUsbDevices != null) ? m_cboUsbDevices.getSelectedItemPosition() : __INVALID_POS__;

                    String tmpSelItem = "";
                    if (selIdx > __INVALID_POS__) {
                        tmpSelItem = m_cboUsbDevices.getSelectedItem().toString();
                    }
                    // Defaults to the placeholder unless the loop finds the previous entry.
                    selIdx = 0;

                    m_arrUsbDevices = new ArrayList<String>();
                    m_arrUsbDevices.add("- Please select -");

                    int iDeviceCount = doGetDeviceCount();

                    setDeviceCount(iDeviceCount);

                    for (int i = 0; i < iDeviceCount; i++) {
                        IBScan.DeviceDesc ibScanDeviceDesc = getIBScan().getDeviceDescription(i);
                        String strComboItem = ibScanDeviceDesc.productName + "_v" + ibScanDeviceDesc.fwVersion + " (" + ibScanDeviceDesc.serialNumber + ")";
                        m_arrUsbDevices.add(strComboItem);
                        if (strComboItem.equals(tmpSelItem)) {
                            selIdx = i+1;
                        }
                        // Overwritten on each pass, so the last listed device's serial is the one
                        // returned.
                        m_sDeviceSerialNumber = ibScanDeviceDesc.serialNumber;
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(IBScanCaptureActivity.this, R.layout.spinner_text_layout, m_arrUsbDevices);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    if (m_cboUsbDevices != null) {
                        m_cboUsbDevices.setAdapter(adapter);
                    }
                    if (m_cboUsbDevices != null) {
                        m_cboUsbDevices.setOnItemSelectedListener(m_cboUsbDevicesItemSelectedListener);
                    }

                    // Exactly one device (two entries with the placeholder) is selected
                    // automatically.
                    if (selIdx == 0) {
                        if ((m_cboUsbDevices != null) && (m_cboUsbDevices.getCount() == 2)) {
                            selIdx = 1;
                        }
                    }
                    if (m_cboUsbDevices != null) {
                        m_cboUsbDevices.setSelection(selIdx);
                    }

                    if (bClear) {
                        OnMsg_cboUsbDevice_Changed();
                        _UpdateCaptureSequences();
                    }
                } catch (IBScanException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets selector and button states from the session flags. The selectors are enabled only when
     * idle. While a step runs, both buttons are hidden unless live manual capture is allowed. When
     * idle, Capture is shown once init has happened and reads "Recapture" with OK visible when
     * m_bRecapture is set.
     */
    private void OnMsg_UpdateDisplayResources() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isDeviceReady = m_cboUsbDevices.getSelectedItemPosition() > 0;
                boolean isFpSeqSelected = m_cboCaptureSeq.getSelectedItemPosition() > 0;
                boolean bSelectable = (!m_bInitializing && (m_nCurrentCaptureStep == -1));
                boolean bPostPone = (!m_bInitializing && (m_nCurrentCaptureStep != -1));

                m_cboUsbDevices.setEnabled(bSelectable);
                m_cboCaptureSeq.setEnabled(isDeviceReady && bSelectable);

                // Overridden by the branches below in every case; kept as the base state.
                Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, isFpSeqSelected);
                Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, isFpSeqSelected);

                if (bPostPone) {
                    Common.setText(IBScanCaptureActivity.this, m_btnCapture, "Capture");
                    Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, false);
                    Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, false);
                    Common.setEnabled(IBScanCaptureActivity.this, R.id.btnOK, false);
                    Common.setVisibleInvisible(IBScanCaptureActivity.this, R.id.btnOK, false);

                    if ((m_bLive) && (m_bFPAllowManualCapture)) {
                        Common.setText(IBScanCaptureActivity.this, m_btnCapture, "Manual Capture");
                        Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, true);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, true);
                    }
                } else {
                    Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, m_bInitHappened);
                    Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, m_bInitHappened);

                    if (m_bRecapture) {
                        Common.setText(IBScanCaptureActivity.this, m_btnCapture, "Recapture");
                        Common.setEnabled(IBScanCaptureActivity.this, R.id.btnOK, true);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, R.id.btnOK, true);
                    } else {
                        Common.setText(IBScanCaptureActivity.this, m_btnCapture, "Capture");
                        Common.setEnabled(IBScanCaptureActivity.this, R.id.btnOK, false);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, R.id.btnOK, false);
                    }
                }
            }
        });
    }

    /**
     * Scales the image to fill the preview width, or the height if that overflows, keeping the
     * aspect ratio. Example: preview 400x300, image 800x750: height = 400*750/800 = 375 > 300, so
     * height 300 and width 300*800/750 = 320. It then draws the overlays onto the bitmap and shows
     * it.
     */
    private void OnMsg_DrawImage(IBScanDevice device, IBScanDevice.ImageData imageResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int iImagePreviewWidth = m_imgPreview.getMeasuredWidth();
                    int iImagePreviewHeight = m_imgPreview.getMeasuredHeight();
                    int imageWidth = imageResult.width;
                    int imageHeight = imageResult.height;

                    int width = iImagePreviewWidth;
                    int height = iImagePreviewHeight;
                    Bitmap bitmap = null;

                    height = width * imageHeight / imageWidth;
                    if (height > iImagePreviewHeight) {
                        height = iImagePreviewHeight;
                        width = height * imageWidth / imageHeight;
                    }

                    // Skips drawing when the preview has not been measured yet and the size comes
                    // out zero.
                    if ((height <= 0) || (width <= 0)) {
                        return;
                    }
                    bitmap = imageResult.toBitmapScaled(width, height);
                    Canvas canvas = new Canvas(bitmap);
                    _DrawOverlay_ImageText(canvas);
                    _DrawOverlay_WarningOfClearPlaten(canvas, 0, 0, width, height);
                    _DrawOverlay_ResultSegmentImage(canvas, imageResult, width, height);
                    _DrawOverlay_RollGuideLine(canvas, imageResult, width, height);

                    m_savedData.imageBitmap = bitmap;
                    m_imgPreview.setImageBitmap(bitmap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Colors each quality view: green for GOOD, orange for FAIR, red for POOR or any invalid-area
     * state, the preview background otherwise.
     */
    private void OnMsg_DrawFingerQuality() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < FINGER_QUALITIES_COUNT; i++) {
                    int backgroundColor = PREVIEW_IMAGE_BACKGROUND;

                    if (m_FingerQuality[i] == IBScanDevice.FingerQualityState.GOOD) {
                        backgroundColor = Color.rgb(0, 128, 0);
                    } else if (m_FingerQuality[i] == IBScanDevice.FingerQualityState.FAIR) {
                        backgroundColor = Color.rgb(0xFF, 0x80, 0x00);
                    } else if (m_FingerQuality[i] == IBScanDevice.FingerQualityState.POOR ||
                            m_FingerQuality[i] == IBScanDevice.FingerQualityState.INVALID_AREA_TOP ||
                            m_FingerQuality[i] == IBScanDevice.FingerQualityState.INVALID_AREA_BOTTOM ||
                            m_FingerQuality[i] == IBScanDevice.FingerQualityState.INVALID_AREA_LEFT ||
                            m_FingerQuality[i] == IBScanDevice.FingerQualityState.INVALID_AREA_RIGHT) {
                        backgroundColor = Color.rgb(0xFF, 0x00, 0x00);
                    }

                    m_savedData.fingerQualityColors[i] = backgroundColor;	// save for form reset purpose
                    m_txtFingerQuality[i].setBackgroundColor(backgroundColor);
                }
            }
        });
    }

    /**
     * Asks whether to retake after a warning. Yes steps back one so OnMsg_CaptureSeqNext repeats
     * the same step; No advances, which with one step ends the sequence.
     */
    private void OnMsg_AskRecapture(IBScanException ex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strCaptureFinishedMessage = "[Warning = " + ex.getType().toString() + "] Do you want a recapture?";
                AlertDialog.Builder builder = new AlertDialog.Builder(IBScanCaptureActivity.this);
                builder.setMessage(strCaptureFinishedMessage);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_nCurrentCaptureStep--;  // undo that there was an image taken.
                        OnMsg_CaptureSeqNext();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnMsg_CaptureSeqNext();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Ignored when no device is held. Otherwise it flags init and IO errors, cancels the session
     * and plays the break tones.
     */
    private void OnMsg_DeviceCommunicationBreak() {
        IBScanCaptureActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getIBScanDevice() == null) {
                    return;
                }
                _SetStatusBarMessage("Device communication was broken");
                m_bInitErrorHappened = true;
                m_bIOErrorHappened = true;  // a DeviceCommunicationBreak indicates an IO error
                m_sErrorMessageToReturn = "Device communication broken error; please try again.";
                IBScanCaptureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnCancel_Click(null);
                    }
                });
                OnMsg_Beep(__BEEP_DEVICE_COMMUNICATION_BREAK__);
            }
        });
    }

    private void showToastOnUiThread(final String msg, final int msgLength) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IBScanCaptureActivity.this.getApplicationContext(), msg, msgLength).show();
            }
        });
    }

    /**
     * Shows the SDK file version, or "(failure)" if it cannot be read, and stores the full version
     * string for the ScannerSDK extra.
     */
    private void setSDKVersionInfo() {
        String msg = "";
        try {
            IBScan.SdkVersion sdkVersion = this.m_ibScan.getSdkVersion();
            msg = "SDK version: " + sdkVersion.file;
            m_sScannerSDK = sdkVersion.toString();
        } catch (IBScanException e) {
            msg = "(failure)";   // return if SDK version could not be retrieved.
        }

        final String msgTemp = msg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_txtSDKVersion != null) {
                    m_txtSDKVersion.setText(msgTemp);
                }
            }
        });
    }

    private void setDeviceCount(final int deviceCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_txtDeviceCount != null) {
                    m_txtDeviceCount.setText("" + deviceCount);
                }
            }
        });
    }

    /**
     * Keeps the frame time for _PopulateUI and posts the text update.
     */
    private void setFrameTime(final String s) {
        m_savedData.frameTime = s;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_txtFrameTime != null) {
                    m_txtFrameTime.setText(s);
                }
            }
        });
    }

//region IBScanListener Methods
    @Override
    public void scanDeviceAttached(int deviceId) {
        IBScan scan = getIBScan();
        if (scan == null) {
            return;
        }
        if (!scan.hasPermission(deviceId)) {
            scan.requestPermission(deviceId);
        }
    }

    @Override
    public void scanDeviceDetached(final int deviceIndex) {
    }

    @Override
    public void scanDevicePermissionGranted(int deviceId, boolean granted) {
        if (granted) {
            showToastOnUiThread("Permission granted to device " + deviceId, Toast.LENGTH_SHORT);
        }
        else {
            showToastOnUiThread("Permission denied to device " + deviceId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The device list is rebuilt on each count change; when idle this also reselects and refreshes
     * the sequences.
     */
    @Override
    public void scanDeviceCountChanged(int deviceCount) {
        OnMsg_UpdateDeviceList(false);
    }

    @Override
    public void scanDeviceOpenComplete(int usbDeviceIndex, IBScanDevice ibScanDevice, IBScanException ibScanException) {
    }

    /**
     * A pending cancel keeps its "Returning..." message instead of the progress text.
     */
    @Override
    public void scanDeviceInitProgress(final int deviceIndex, final int progressValue) {
        Common.logMsg("scanDeviceInitProgress(" + deviceIndex + ", " + progressValue + "%)");
        if (!m_bCancelInitializing) {
            OnMsg_SetStatusBarMessage("Initializing scanner ...");
        }
    }
//endregion

//region IBScanDeviceListener Methods
    @Override
    public void deviceCommunicationBroken(final IBScanDevice device) {
        OnMsg_DeviceCommunicationBreak();
    }

    @Override
    public void deviceImagePreviewAvailable(IBScanDevice device, IBScanDevice.ImageData image) {
        // frameTime is in seconds; e.g. 0.0125 is shown as "12.500 ms".
        setFrameTime(String.format("%1$.3f ms", image.frameTime * 1000));
        OnMsg_DrawImage(device, image);
    }

    @Override
    public void deviceFingerCountChanged(IBScanDevice device, IBScanDevice.FingerCountState fingerCountState) {
        if (m_nCurrentCaptureStep >= 0) {
            CaptureInfo captureStep = m_vecCaptureSeq.elementAt(m_nCurrentCaptureStep);
        }
    }

    @Override
    public void deviceFingerQualityChanged(IBScanDevice device, IBScanDevice.FingerQualityState[] fingerQualityArray) {
        for (int i = 0; i < fingerQualityArray.length; i++) {
            m_FingerQuality[i] = fingerQualityArray[i];
        }
        OnMsg_DrawFingerQuality();
    }

    @Override
    public void deviceAcquisitionBegun(IBScanDevice device, IBScanDevice.ImageType imageType) {
        if (imageType.equals(IBScanDevice.ImageType.ROLL_SINGLE_FINGER)) {
            OnMsg_Beep(__BEEP_OK__);
            m_strImageMessage = "When done remove finger from sensor";
            _SetStatusBarMessage("When done remove finger from sensor");
        }
    }

    @Override
    public void deviceAcquisitionCompleted(IBScanDevice device, IBScanDevice.ImageType imageType) {
        if (imageType.equals(IBScanDevice.ImageType.ROLL_SINGLE_FINGER)) {
            OnMsg_Beep(__BEEP_OK__);
        } else {
            if (m_bFPCaptureBeep) {
                OnMsg_Beep(__BEEP_SUCCESS__);
            }
            m_strImageMessage = "Remove fingers from sensor";
            _SetStatusBarMessage("Acquisition completed, postprocessing..");
            m_bLive = false;
        }
    }

    @Override
    public void deviceImageResultExtendedAvailable(IBScanDevice device, IBScanException imageStatus, IBScanDevice.ImageData imageResult, IBScanDevice.ImageType imageType, int detectedFingerCount, IBScanDevice.ImageData[] segmentImageArray, IBScanDevice.SegmentPosition[] segmentPositionArray) {
        // remember whether this result came from a manual capture before the flag is reset
        boolean bManualCapture = m_bManualCaptureStarted;
        if (m_bManualCaptureStarted) {
            m_bManualCaptureStarted = false;
        }
        // A result counts as activity for the inactivity timeout.
        m_dLastActivity = new Date();
        setFrameTime(String.format("%1$.3f ms", imageResult.frameTime * 1000));
        // The image is kept even on error; doFinish saves only when m_bCaptured is set.
        m_lastResultImage = imageResult;
        m_dCaptureDT = new Date();

        if (imageStatus == null || imageStatus.getType().compareTo(IBScanException.Type.INVALID_PARAM_VALUE) > 0) {
            if (imageType.equals(IBScanDevice.ImageType.ROLL_SINGLE_FINGER)) {
                OnMsg_Beep(__BEEP_SUCCESS__);
            }
        }
        if (m_bNeedClearPlaten) {
            m_bNeedClearPlaten = false;
            OnMsg_DrawFingerQuality();                 // Clears the 'Clear Platen' message
        }

        // Status types at or before INVALID_PARAM_VALUE are treated as errors. Setting the step to
        // the sequence size makes the OnMsg_CaptureSeqNext below increment past the end and finish
        // the sequence instead of capturing again.
        if (imageStatus != null && imageStatus.getType().compareTo(IBScanException.Type.INVALID_PARAM_VALUE) <= 0) {
            m_strImageMessage = "Acquisition failed (Error code = " + imageStatus.getType().toString() + ")";
            _SetStatusBarMessage(m_strImageMessage);
            m_nCurrentCaptureStep = m_vecCaptureSeq.size();        // Stops the capture sequence
            OnMsg_CaptureSeqNext();
        }
        else {
            CaptureInfo captureStep = m_vecCaptureSeq.elementAt(m_nCurrentCaptureStep);

            // Segment data for the overlay drawn with this image.
            m_nSegmentImageArrayCount = detectedFingerCount;
            m_SegmentPositionArray = segmentPositionArray;

            // A warning redraws the image and waits for the recapture dialog instead of accepting.
            if (imageStatus != null) {
                m_strImageMessage = "Acquisition Warning (Warning code = " + imageStatus.getType().toString() + ")";
                _SetStatusBarMessage(m_strImageMessage);
                OnMsg_DrawImage(device, imageResult);
                OnMsg_AskRecapture(imageStatus);
                return;
            } else {
                m_strImageMessage = "Finger captured successfully";
                _SetStatusBarMessage(m_strImageMessage);

                if (m_bFPCaptureVibrate) {
                    Common.doVibrate(this, 300);
                }

                m_bCaptured = true;
                m_bRecapture = false;
                Boolean bDuplicate = false;

                m_bDuplicateFingerprint = false;
                // Duplicates are checked only in two-finger mode. The first finger is stored in
                // the device table; the second is compared against it. A storing or comparing
                // error sets bDuplicate and leads to the print-quality recapture message.
                if (m_bPreventDuplicates) {
                    if (m_bCaptureTwoSingleFingers) {
                        if (!m_bCaptureTwoSingleFingers_FirstFingerCaptured) {
                            // this is just to remove any value from device
                            doRemoveFingerImage();

                            // add this image to the duplicate table of the device library
                            if (doAddFingerImage(m_lastResultImage) != 0) {
                                bDuplicate = true;
                                Common.logMsg("DuplicateError" + " - " + m_sLastError);
                            }

                        } else if (m_bCaptureTwoSingleFingers_FirstFingerCaptured) {
                            if (IsFingerprintDuplicate() != 0) {
                                bDuplicate = true;
                                Common.logMsg("DuplicateError" + " - " + m_sLastError);
                            }
                        }
                    }
                }

                // With scoring off the score stays 0, so it passes the threshold check for
                // auto-next.
                m_iNFIQ = 0;
                if (m_bFPCaptureNFIQScore) {
                    // Check that image quality is above threshold
                    CalculateNFIQScore();
                    Common.logMsg("deviceImageResultExtendedAvailable - m_iNFIQ = " + String.valueOf(m_iNFIQ));
                    // Shown with the default suffix, e.g. 4 becomes "4-0-0-0".
                    OnMsg_SetTxtNFIQScore(String.valueOf(m_iNFIQ) + __NFIQ_DEFAULT__.substring(1));
                }

                OnMsg_DrawImage(device, imageResult);

                // A manual capture is accepted at once with the override flag; no duplicate or
                // NFIQ result holds it back.
                if (bManualCapture) {
                    Common.logMsg("deviceImageResultExtendedAvailable - bManualCapture; go next w/ Override");
                    m_bCaptureOverride = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_btnOK.performClick();
                        }
                    });
                } else if ( (m_bFPCaptureAutoNext) && (m_iNFIQ < m_iNFIQThreshold) && (!m_bDuplicateFingerprint) && (!bDuplicate) ) {
                    Common.logMsg("deviceImageResultExtendedAvailable - bAutoNext");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_btnOK.performClick();
                        }
                    });
                }
                else {
                    // A match against the first finger blocks the image; OK stays hidden so only a
                    // recapture continues.
                    if ((m_bPreventDuplicates) && (m_bDuplicateFingerprint)) {
                        m_strImageMessage = "Duplicate print.  Recapture.";
                        _SetStatusBarMessage(m_strImageMessage);
                        m_bRecapture = true;

                        // maintain state of form so that user can recapture
                        m_nCurrentCaptureStep = -1;
                        Common.setText(IBScanCaptureActivity.this, m_btnCapture, "Recapture");
                        Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, true);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, true);
                        Common.setEnabled(IBScanCaptureActivity.this, m_btnOK, false);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnOK, false);
                    }
                    else if ((m_bPreventDuplicates) && (bDuplicate)) {
                        m_strImageMessage = "Print quality error.  Recapture.";
                        _SetStatusBarMessage(m_strImageMessage);
                        m_bRecapture = true;

                        // maintain state of form so that user can recapture
                        m_nCurrentCaptureStep = -1;
                        Common.setText(IBScanCaptureActivity.this, m_btnCapture, "Recapture");
                        Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, true);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, true);
                        Common.setEnabled(IBScanCaptureActivity.this, m_btnOK, false);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnOK, false);
                    }
                    else if ((m_bFPCaptureNFIQScore) && (m_iNFIQ >= m_iNFIQThreshold)) {
                        m_strImageMessage = "Check print quality (NFIQ: " + String.valueOf(m_iNFIQ) + ").  Click OK to override";
                        _SetStatusBarMessage(m_strImageMessage);
                        m_bRecapture = true;

                        // maintain state of form so that user can recapture
                        m_nCurrentCaptureStep = -1;
                        Common.setText(IBScanCaptureActivity.this, m_btnCapture, "Recapture");
                        Common.setEnabled(IBScanCaptureActivity.this, m_btnCapture, true);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnCapture, true);
                        Common.setEnabled(IBScanCaptureActivity.this, m_btnOK, true);
                        Common.setVisibleInvisible(IBScanCaptureActivity.this, m_btnOK, true);
                    }
                    else {   // just continue from there
                        OnMsg_CaptureSeqNext();
                    }
                }
            }
        }
    }

    /**
     * Compares the last image with duplicate-table entry 1; a result above 0 marks a duplicate.
     * Any exception clears the flag and returns 1 with m_sLastError.
     */
    private int IsFingerprintDuplicate() {
        String step = "a";
        try {
            m_bDuplicateFingerprint = false;
            if (getIBScanDevice() != null) {
                step = "b";
                long IsDuplicated = getIBScanDevice().isFingerDuplicated(m_lastResultImage, 1, m_ImageType, 7);
                step = "c";
                m_bDuplicateFingerprint = IsDuplicated > 0;
            }
        } catch (Exception ex) {
            m_bDuplicateFingerprint = false;
            m_sLastError = "Error (IsFingerprintDuplicate." + step + "): " + ex.getMessage();
            return 1;
        }
        return 0;
    }

    /**
     * Stores the device NFIQ score in m_iNFIQ. A score of 0 or an exception yields 5, which is not
     * below the default threshold, so the print is held for a quality check. Returns 0, or 1 with
     * m_sLastError.
     */
    private int CalculateNFIQScore() {
        try {
            m_iNFIQ = 0;
            if (getIBScanDevice() != null) {
                m_iNFIQ = getIBScanDevice().calculateNfiqScore(m_lastResultImage);
            }
            // CalculateNFIQScore should never be zero.  If it is then there was an error.
            if (m_iNFIQ == 0) {
                m_iNFIQ = 5;
                m_sLastError = "Error calculating NFIQ score - invalid score returned (0).";
                return 1;
            }
        } catch (Exception ex) {
            m_iNFIQ = 5;
            m_sLastError = "Error (CalculateNFIQScore): " + ex.getMessage();
            return 1;
        }
        return 0;
    }

    /**
     * Fingers on the platen set the clear-platen flag and prompt. Once the platen is clear, the
     * current step's pre-capture prompt is restored if a step is running. The quality views are
     * redrawn either way.
     */
    @Override
    public void devicePlatenStateChanged(IBScanDevice device, IBScanDevice.PlatenState platenState) {
        if (platenState.equals(IBScanDevice.PlatenState.HAS_FINGERS)) {
            m_bNeedClearPlaten = true;
        } else {
            m_bNeedClearPlaten = false;
        }

        if (platenState.equals(IBScanDevice.PlatenState.HAS_FINGERS)) {
            m_strImageMessage = "Please remove your fingers on the platen first!";
            _SetStatusBarMessage(m_strImageMessage);
        } else {
            if (m_nCurrentCaptureStep >= 0) {
                String strCapStateMessage = m_vecCaptureSeq.elementAt(m_nCurrentCaptureStep).PreCaptureMessage;
                _SetStatusBarMessage(strCapStateMessage);
                m_strImageMessage = strCapStateMessage;
            }
        }
        OnMsg_DrawFingerQuality();
    }

    /**
     * Shows the warning type; a sound is played only in test mode.
     */
    @Override
    public void deviceWarningReceived(IBScanDevice device, IBScanException warning) {
        _SetStatusBarMessage("Warning received " + warning.getType().toString());
        if (m_bTestMode) {
            new PlaySound().playSound();
        }
    }

    /**
     * Hardware keys only beep: the left key while a device is selected and idle, the right key
     * while a capture is running. Neither key starts or stops a capture.
     */
    @Override
    public void devicePressedKeyButtons(final IBScanDevice ibScanDevice, final int pressedKeyButtons) {
        _SetStatusBarMessage("PressedKeyButtons " + pressedKeyButtons);
        boolean isDeviceReady = m_cboUsbDevices.getSelectedItemPosition() > 0;
        boolean bSelectable = (!m_bInitializing && (m_nCurrentCaptureStep == -1));
        boolean bPostPone = (!m_bInitializing && (m_nCurrentCaptureStep != -1));

        if (pressedKeyButtons == __LEFT_KEY_BUTTON__) {
            if (!isDeviceReady || !bSelectable) {
                return;
            }
            try {
                System.out.println("Capture Start");
                ibScanDevice.setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 4, 0, 0);
            } catch (IBScanException exSetBeeper) {
                exSetBeeper.printStackTrace();
            }
            return;
        } else {
            try {
                if (pressedKeyButtons == __RIGHT_KEY_BUTTON__ && bPostPone) {
                    System.out.println("Capture Stop");
                    ibScanDevice.setBeeper(IBScanDevice.BeepPattern.BEEP_PATTERN_GENERIC, 2, 4, 0, 0);
                    return;
                }
            } catch (IBScanException exSetBeeper) {
                exSetBeeper.printStackTrace();
            }
            return;
        }
    }

    /**
     * Empty; results are handled in deviceImageResultExtendedAvailable.
     */
    @Override
    public void deviceImageResultAvailable(IBScanDevice ibScanDevice, IBScanDevice.ImageData image, IBScanDevice.ImageType imageType, IBScanDevice.ImageData[] splitImageArray) {
    }
//endregion

//region Constants
    final protected static int PREVIEW_IMAGE_BACKGROUND = Color.LTGRAY;
    /**
     * Same light grey as the preview background.
     */
    final protected static int FINGER_QUALITY_NOT_PRESENT_COLOR = Color.LTGRAY;
    /**
     * Sizes the quality arrays and loops; it must match the four quality views bound in
     * _InitUIFields.
     */
    final protected static int FINGER_QUALITIES_COUNT = 4;
//endregion

//region Fields
    private boolean m_bSkipOnCreate = false;
    /**
     * The timer thread started in onCreate and interrupted in onDestroy.
     */
    private Thread m_threadTimerTask;
//endregion
}
