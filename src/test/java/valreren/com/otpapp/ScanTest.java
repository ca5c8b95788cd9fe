/*
 * Tests adding accounts by scanning a QR code, running BarcodeCaptureActivity on top of
 * MainActivity as Android would. openScanner taps Add, takes the intent started for a result and
 * builds the scanner from it after pausing and stopping MainActivity; backToMain destroys the
 * scanner, hands its result code and intent to MainActivity and resumes it. A scan is produced by
 * see, which feeds a Barcode to a tracker made by BarcodeTrackerFactory on the activity's static
 * graphic overlay and records what the overlay draws. The tests then check the add-account form,
 * the saved preferences, the server registration and which fragment MainActivity shows.
 */
package valreren.com.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.BarcodeTrackerFactory;

/**
 * Adding accounts from a QR code. The camera and the decoder are the device's part: a test hands
 * the Barcode to the tracker the activity's factory makes, and draws the overlay.
 */
public class ScanTest extends AppTest {
    /**
     * Shared by openScanner and backToMain, which must run in that order: backToMain uses this
     * controller and the request captured when the scanner was opened.
     */
    private ActivityController<BarcodeCaptureActivity> scanner;
    private ShadowActivity.IntentForResult request;

    /** The accounts page's Add button opens the scanner; MainActivity goes to the back. */
    private BarcodeCaptureActivity openScanner(MainActivity activity, boolean cameraAllowed) {
        if (cameraAllowed) {
            // Granting the permission before the scanner is built lets it create its camera
            // source; without it the activity has none, as theCameraPermission checks.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        AppHost.tap(activity, "Add");
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        // MainActivity is paused and stopped before the scanner is built, the order Android uses
        // when a new activity covers it.
        main.pause().stop();
        scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent).setup();
        AppHost.idle();
        return scanner.get();
    }

    /** The camera sees a code: what the overlay draws for it. */
    static List<String> see(String text) {
        Barcode barcode = new Barcode();
        barcode.displayValue = text;
        // The corner points describe a 100 by 100 square from (10,10) to (110,110), inside the 400
        // by 400 bitmap drawn on below.
        barcode.cornerPoints = new Point[] {new Point(10, 10), new Point(110, 10), new Point(110, 110), new Point(10, 110)};
        Tracker<Barcode> tracker = new BarcodeTrackerFactory(BarcodeCaptureActivity.getGraphicOverlay()).create(barcode);
        // onNewItem and then onUpdate hand the same barcode to the tracker, so the overlay has a
        // graphic to draw.
        tracker.onNewItem(1, barcode);
        tracker.onUpdate(null, barcode);
        List<String> drawn = new ArrayList<>();
        // The canvas subclass records a box marker for each drawRect and the text of each drawText
        // instead of painting, so a valid code yields only the box and an invalid one adds its
        // warning text.
        BarcodeCaptureActivity.getGraphicOverlay().draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add("box");
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    /** The scanner closes and hands its result back; MainActivity comes to the front again. */
    private MainActivity backToMain() {
        scanner.pause().stop().destroy();
        // The result code and intent the scanner set before finishing are delivered to
        // MainActivity under the original request, before it restarts.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        main.restart().resume();
        // Services MainActivity started while handling the result are run before the test checks
        // anything.
        AppHost.runServices();
        return main.get();
    }

    private static String field(MainActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aScannedCodeFillsTheFormAndAddsTheAccount() {
        MainActivity activity = registered("123456");
        openScanner(activity, true);
        assertTrue(scanner.get().getFragmentManager().findFragmentById(R.id.bar_code_capture_activity_bottom_bar) instanceof DefaultFragment);
        // A valid code draws only the box; after one second of looper time the scanner is
        // finishing and its result fills the form.
        assertEquals(List.of("box"), see("otpauth://totp/Issuer:alice?secret=JBFHX9CSUMMI2IFV&issuer=Issuer"));
        AppHost.advance(Duration.ofSeconds(1));
        assertTrue(scanner.get().isFinishing());
        activity = backToMain();
        assertEquals("alice", field(activity, R.id.add_account_fragment_account_name));
        assertEquals("Issuer", field(activity, R.id.add_account_fragment_account_issuer));
        assertEquals("JBFHX9CSUMMI2IFV", field(activity, R.id.add_account_fragment_account_secret_key));
        AccountsTest.fill(activity, R.id.add_account_fragment_account_title, "Mail");
        AppHost.tap(activity, "Add");
        assertEquals("JBFHX9CSUMMI2IFV", app.getPreferences("ACC_PREF_UPDATED").getString("alice", ""));
        assertNotNull(AccountsTest.row(activity, "alice"));

        // A second scan whose code carries useruuid, tenantid and apikey parameters fills the push
        // fields of the form too.
        openScanner(activity, true);
        see("otpauth://totp/Valreren:bob?secret=JBFHX9CSUMMI2IFV&issuer=Valreren&useruuid=U-1&tenantid=T-1&apikey=K-1");
        AppHost.advance(Duration.ofSeconds(1));
        activity = backToMain();
        assertEquals("U-1", field(activity, R.id.add_account_fragment_user_uuid));
        assertEquals("T-1", field(activity, R.id.add_account_fragment_potp_tenant_id));
        assertEquals("K-1", field(activity, R.id.add_account_fragment_account_api_key));
    }

    @Test
    public void aCodeThatIsNoOtpCodeIsShownAsInvalid() {
        openScanner(registered("123456"), true);
        // Even after two seconds an invalid code leaves the scanner open, unlike the one-second
        // close for a valid code.
        assertTrue(see("https://www.example.com/").contains("Not a valid OTP QR code"));
        AppHost.advance(Duration.ofSeconds(2));
        assertFalse(scanner.get().isFinishing());
    }

    @Test
    public void anAsymCodeAddsAKeyPairAccount() {
        openScanner(registered("123456"), true);
        see("otpauth://asym/Valreren:dave?issuer=Valreren&useruuid=U-2&tenantid=T-2&apikey=K-2");
        AppHost.advance(Duration.ofSeconds(1));
        MainActivity activity = backToMain();
        AccountsTest.fill(activity, R.id.add_account_fragment_account_title, "Keys");
        AppHost.tap(activity, "Add");
        // An asym code has no secret, so the stored secret is the empty string (the null default
        // would show a missing entry), while a public and a private key are stored and the server
        // gets the API key from the code.
        assertEquals("", app.getPreferences("ACC_PREF_UPDATED").getString("dave", null));
        assertTrue(app.getPreferences("PUBLIC_KEY_UPDATED").getString("dave", "").startsWith("-----BEGIN PUBLIC KEY-----"));
        assertFalse(app.getPreferences("PRIVATE_KEY_UPDATED").getString("dave", "").isEmpty());
        assertEquals("K-2", cpns.registration("T-2", "dave").get("APIKey"));
    }

    @Test
    public void theCameraPermission() {
        BarcodeCaptureActivity activity = openScanner(registered("123456"), false);
        assertEquals(null, activity.cameraSource);
        // The permission result is fed by hand with DENIED; the app answers with an alert and the
        // scanner finishes once OK is tapped.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_camera_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppHost.tap(activity, "OK");
        assertTrue(activity.isFinishing());

        // Opening again from the same MainActivity with the permission granted gives the scanner a
        // camera source.
        activity = openScanner(main.get(), true);
        assertNotNull(activity.cameraSource);
    }

    @Test
    public void eightTapsSwitchToManualEntryAndBackReturnsToTheAccounts() {
        BarcodeCaptureActivity activity = openScanner(registered("123456"), true);
        // Eight clicks on the frame layout switch to manual entry: a toast shows, the scanner
        // finishes and MainActivity shows the manual add form.
        for (int tap = 0; tap < 8; tap++) {
            activity.findViewById(R.id.frameLayout).performClick();
        }
        assertEquals("Manual Registration Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        MainActivity mainActivity = backToMain();
        assertTrue(mainActivity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment) instanceof AddAccountFragmentManual);

        mainActivity.tabLayout.getTabAt(0).select();
        AppHost.idle();
        // Pressing back in the scanner hands back a result that leaves MainActivity on the account
        // list.
        openScanner(mainActivity, true).onBackPressed();
        mainActivity = backToMain();
        assertTrue(mainActivity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment) instanceof AccountListFragment);
    }

    @Test
    public void aCameraThatCannotStartOffersManualEntry() {
        MainActivity activity = registered("123456");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppHost.tap(activity, "Add");
        request = shadowOf(activity).getNextStartedActivityForResult();
        main.pause().stop();
        // The scanner is only created, not started, so the surface callbacks can fire before start
        // and resume.
        scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent).create();
        // the preview's surface is there, but this device has no camera
        SurfaceView surface = (SurfaceView) scanner.get().preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        scanner.start().resume();
        assertTrue(scanner.get().isFinishing());
        activity = backToMain();
        assertEquals("Scan QRCode Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        AppHost.tap(activity, "Enter Account Manually");
        // The fragment is checked only after MainActivity goes through pause and resume and the
        // looper idles.
        main.pause().resume();
        AppHost.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_content_fragment) instanceof AddAccountFragmentManual);
    }
}
