package valreren.com.otpapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import valreren.com.otpapp.ui.camera.CameraSourcePreview;
import valreren.com.otpapp.ui.camera.GraphicOverlay;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import unnamed.BarcodeOverlayGraphic;
import unnamed.BarcodeTrackerFactory;

/**
 * Activity that detects barcodes with the rear facing camera and draws overlay graphics
 * for them.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements CameraBottmBarFragment.CameraBottmBarListener, DefaultFragment.DefaultFragmentListener, AddAccountFragmentManual.AddAccountFragmentManualListener {

    public static final String TAG = BarcodeCaptureActivity.class.getSimpleName();

    // taps on the preview frame, used to enable manual registration
    public static int tapCount = 0;

    // controll the camera. It receives video frames from the camera and detects barcodes
    public CameraSource cameraSource = null;

    // the top-level graphic overlay for the camera activity.
    public static GraphicOverlay graphicOverlay = null;
    public CameraSourcePreview preview;

    public static Activity activity = null;

    // store current BarcodeCaptureActivity instance. for finish this activity from other activity
    public static BarcodeCaptureActivity instance = null;

    /**
     * Handles one queued expiry per message whose "what" is 0. The head of
     * OTPApplication.expiryTimes is paired with the head of expiryDialogs, so both lists must be
     * appended in the same order and kept the same length.
     */
    @SuppressLint("HandlerLeak")
    public static final android.os.Handler expiryHandler =
        new android.os.Handler()
        {
            @Override
            public void handleMessage(@NonNull Message msg)
            {
                int what = msg.getData().getInt("what");

                if (what == 0)
                {
                    // The dialog is shown only while its expiry time is still in the future. An
                    // expired or unparseable time is dropped without showing anything.
                    if (!isExpire(OTPApplication.expiryTimes.get(0))) {
                        // mark the expiry dialog as showing until it is cancelled
                        OTPApplication.expiryDialogShowing = true;
                        OTPApplication.expiryDialogs.get(0).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                OTPApplication.expiryDialogShowing = false;
                            }
                        });
                        OTPApplication.expiryDialogs.get(0).show();
                    }

                    // Both heads are removed whether or not the dialog was shown, which keeps the
                    // two lists index-aligned for the next message. An empty list throws here, so
                    // exactly one message must be sent per queued time/dialog pair.
                    OTPApplication.expiryTimes.remove(0);
                    OTPApplication.expiryDialogs.remove(0);
                }
            }
        };

    @SuppressLint("HandlerLeak")
    public static final Handler focusHandler = new Handler()
    {
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            int what = msg.getData().getInt("what");
            if (what == 0)
            {
                // The overlay is the static one set in onCreate, so it is null until a capture
                // activity has been created.
                Snackbar.make(getGraphicOverlay(), "Focus to capture. Pinch/Stretch to zoom", Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public static final Handler scanFailedHandler =
        new Handler()
        {
            @Override
            public void handleMessage(@NonNull Message msg)
            {
                int what = msg.getData().getInt("what");
                String errorMessage = msg.getData().getString("CameraEmsg");

                if (what == 0)
                {
                    // The dialog is built on MainActivity.mainActivity rather than on this
                    // activity, so that static must refer to a live activity when this message
                    // arrives.
                    new AlertDialog.Builder(MainActivity.mainActivity).setTitle("Scan QRCode Failed")
                      .setMessage(errorMessage)
                      .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              dialog.cancel();
                          }
                      })
                      .setNegativeButton("Enter Account Manually", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              // Choosing manual entry asks MainActivity to swap back and sets the
                              // manual-registration flag. This handler does not finish the capture
                              // activity.
                              MainActivity.swapBackFromCameraHandler.sendEmptyMessage(0);
                              OTPApplication.openManualAddAccount = true;
                          }
                      })
                      .setIcon(R.drawable.icon_alert).show();
                }
            }
        };

    /**
     * Returns false only when expiry parses with the pattern below as a GMT time and is strictly
     * after now. A null or malformed string counts as expired, and so does an expiry equal to the
     * current second.
     */
    public static boolean isExpire(String expiry)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The current time is formatted and parsed back through the same pattern, so both dates
        // are truncated to whole seconds before they are compared.
        String curTime = simpleDateFormat.format(new Date());
        Date curDate = null;
        Date expiryDate = null;
        boolean isExpireFlag = true;

        try
        {
            curDate = simpleDateFormat.parse(curTime);
        }
        catch (Exception ex)
        {
            return isExpireFlag;
        }

        try
        {
            expiryDate = simpleDateFormat.parse(expiry);
        }
        catch (Exception ex)
        {
            Log.i(TAG, "Cannot Parse Time " + expiry, ex);

            return isExpireFlag;
        }

        if ((expiryDate != null) && (curDate != null))
        {
            if (expiryDate.after(curDate))
            {
                isExpireFlag = false;

                Log.i(TAG, "is expire flag = " + isExpireFlag + "");
            }
        }

        return isExpireFlag;
    }

    /**
     * Initializes the UI and creates the detector pipeline.
     *
     * @param savedInstanceState the saved instance state
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode_capture);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorBlack));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDarkGray)));

        System.gc();

        // set is scan qr code mode curently
        OTPApplication.barcodeCaptureActive = true;

        // These statics let fragments and handlers reach the activity. They keep pointing at the
        // most recently created instance.
        instance = this;
        activity = this;

        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        BarcodeOverlayGraphic.showBottomFragment();

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // With permission already granted, the camera source is built now. Otherwise it is built
        // in onRequestPermissionsResult, and startCameraSource in onResume does nothing until
        // then.
        if (rc == PackageManager.PERMISSION_GRANTED)
        {
            startCamera();
        }
        else
        {
            requestCameraPermission();
        }

        FrameLayout frameLayout = findViewById(R.id.frameLayout);

        // go back to manual edit if tap 8 times
        frameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // tapCount is static, so taps accumulate across instances of this activity until the
            // eighth tap resets it to 0.
            tapCount++;

            if (tapCount >= 8) {
                Toast.makeText(BarcodeCaptureActivity.this, "Manual Registration Enabled", Toast.LENGTH_SHORT).show();
                tapCount = 0;

                // The swap message goes to MainActivity before finish(). finish() only schedules
                // the close, so openManualAddAccount is set before onDestroy runs.
                MainActivity.swapBackFromCameraHandler.sendEmptyMessage(0);

                BarcodeCaptureActivity.this.finish();

                OTPApplication.openManualAddAccount = true;
            }
            }
        });
    }

    public static BarcodeCaptureActivity getInstance()
    {
        return instance;
    }

    public static GraphicOverlay getGraphicOverlay()
    {
        return graphicOverlay;
    }

    // select the second tab of the main activity
    public final void selectSecondTab()
    {
        // Index 1 is the second tab. This relies on MainActivity.mainActivity being alive and its
        // tab layout holding at least two tabs.
        TabLayout tabLayout = MainActivity.mainActivity.findViewById(R.id.main_activity_tabLayout);
        tabLayout.getTabAt(1).select();
    }

    @Override
    public void onBackPressed()
    {
        // needSwapBack is read and cleared in onDestroy, which runs after this method returns, so
        // setting it after super.onBackPressed still takes effect.
        super.onBackPressed();

        // when back, set need swap bach to main fragment
        OTPApplication.needSwapBack = true;

        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (preview != null)
        {
            preview.release();
        }

        // when destroy, set scan mode false
        OTPApplication.barcodeCaptureActive = false;

        // if set need swap back, do this here
        if (OTPApplication.needSwapBack)
        {
            // swipe back to main fragment
            MainActivity.swapFragmentHandler.sendEmptyMessage(0);

            // Each flag is cleared once it has been acted on, so a later destroy does not repeat
            // the swap or the tab selection.
            OTPApplication.needSwapBack = false;
        }

        // select the second tab if requested
        if (OTPApplication.needSelectScanTab)
        {
            selectSecondTab();

            OTPApplication.needSelectScanTab = false;
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (preview != null)
        {
            preview.stop();
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    public final void requestCameraPermission()
    {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is needed, the request is sent straight away. Otherwise it is sent
        // only when the user taps OK on the snackbar. Request code 2 must match the check in
        // onRequestPermissionsResult.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
        {
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, permissions,
                 2);
            }
        };

        Snackbar.make(graphicOverlay, R.string.permission_camera_rationale,
          Snackbar.LENGTH_INDEFINITE)
          .setAction(R.string.ok, listener)
          .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Every touch that reaches the activity itself is reported as consumed.
        return true;
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // Only request code 2, sent by requestCameraPermission, is handled here. Other codes go to
        // the superclass.
        if (requestCode != 2)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            return;
        }

        // An empty grantResults array means the request was interrupted, and it is handled as a
        // denial.
        if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            // We have permission, so create the camera source
            startCamera();

            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Without camera permission nothing can be scanned, so acknowledging the dialog
                // finishes the activity.
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Multitracker sample")
          .setMessage(R.string.no_camera_permission)
          .setPositiveButton(R.string.ok, listener)
          .show();
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        startCameraSource();
    }

    /**
     * Creates the barcode detector and the camera source.
     */
    @SuppressLint({"InlineApi", "HardwareIds"})
    public final void startCamera()
    {
        Context context = getApplicationContext();
        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory =
         new BarcodeTrackerFactory(graphicOverlay);
        barcodeDetector.setProcessor(
          new MultiProcessor.Builder<>(barcodeFactory).build());

        // A detector that is not yet operational still gets a camera source. It simply reports no
        // barcodes until its native libraries are available.
        if (!barcodeDetector.isOperational())
        {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

            // A null receiver only reads the current sticky broadcast, so a non-null result means
            // the low-storage state is currently active.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage)
            {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();

                getString(R.string.low_storage_error);
            }
        }

        // Creates the camera source.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
          .setRequestedPreviewSize(1600, 1024)
          .setFacing(CameraSource.CAMERA_FACING_BACK)
          .setAutoFocusEnabled(true)
          .setRequestedFps(15.0f);

        // The 1600x1024 preview size and 15 fps are requests; the camera uses the closest values
        // it supports.
        cameraSource = builder.build();
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    public final void startCameraSource() throws SecurityException
    {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        // A Play services problem only shows the resolution dialog (request code 9001). Starting
        // the preview is still attempted below.
        if (code != ConnectionResult.SUCCESS)
        {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code,
             9001);
            dlg.show();
        }

        // cameraSource stays null until startCamera runs, so nothing starts while the permission
        // request is pending.
        if (cameraSource != null)
        {
            try
            {
                preview.start(cameraSource, graphicOverlay);
            }
            catch (IOException e)
            {
                // After an IOException the source is released and dropped, and this activity closes
                // so that the scan-failed dialog on MainActivity shows.
                cameraSource.release();
                cameraSource = null;
                Message message = scanFailedHandler.obtainMessage();
                Bundle data = new Bundle();
                data.putInt("what", 0);
                data.putString("CameraEmsg", e.getMessage());
                message.setData(data);
                message.sendToTarget();
                finish();
            }
        }
    }
}
