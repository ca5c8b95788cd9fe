/*
 * Draws a coloured box around a detected barcode on a camera overlay and, when the overlay's
 * barcode text has the expected OTP markers, hands that barcode back to the capture activity one
 * second later; otherwise it writes an invalid-code label under the box. Static helpers pull
 * single fields out of the barcode's display value using substring, split and regex matching, with
 * asymmetric mode looking for "?issuer=" where other codes use "?secret=". Colour rotation, the
 * current instance and the last returned barcode are static and shared by every graphic.
 * OTPApplication.barcodeScanPending is set before the hand-off is scheduled, so later draws do not
 * queue another one.
 */
package unnamed;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.vision.barcode.Barcode;

import valreren.com.otpapp.BarcodeCaptureActivity;
import valreren.com.otpapp.DefaultFragment;
import valreren.com.otpapp.OTPApplication;
import valreren.com.otpapp.R;
import valreren.com.otpapp.ui.camera.GraphicOverlay;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarcodeOverlayGraphic extends GraphicOverlay.Graphic
{
    public static final String TAG = "BarcodeOverlayGraphic";
    public static final int[] colors = {Color.BLUE, Color.CYAN, Color.GREEN};
    /**
     * Shared by all instances, so successive graphics take successive colours.
     */
    public static int colorIndex = 0;
    public static BarcodeOverlayGraphic instance;
    public static Barcode lastBarcode;
    public static String lastSecret;
    public static String lastValue;
    public int index;
    public GraphicOverlay overlay;
    public Paint strokePaint;
    public Paint textPaint;
    public volatile Barcode barcode;

    public BarcodeOverlayGraphic(GraphicOverlay graphicOverlay) {
        super(graphicOverlay);
        // The index advances before it is read, so starting from 0 the first graphic is CYAN, the
        // next GREEN, then BLUE.
        colorIndex = (colorIndex + 1) % colors.length;
        int value = colors[colorIndex];
        this.strokePaint = new Paint();
        this.strokePaint.setColor(value);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(4.0f);
        this.textPaint = new Paint();
        this.textPaint.setColor(value);
        this.textPaint.setTextSize(36.0f);
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Uses the last occurrence and returns everything after it, e.g. "x&apikey=ab" with "&apikey="
     * gives "ab"; an absent key or one at the very end gives "".
     */
    public static String substringAfterLast(String value, String key) {
        int index = value.lastIndexOf(key);
        if (index == -1)
            return "";
        int adjustedIndex = index + key.length();
        if (adjustedIndex >= value.length())
            return "";
        return value.substring(adjustedIndex);
    }

    /**
     * Cuts at the first occurrence; a missing key gives "", as does a key at position 0.
     */
    public static String substringBefore(String value, String key) {
        int index = value.indexOf(key);
        if (index == -1)
            return "";
        return value.substring(0, index);
    }

    public static void showBottomFragment() {
        DefaultFragment fragmentToShowInBottom = new DefaultFragment();
        FragmentManager fragmentManager = BarcodeCaptureActivity.getInstance().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever is in the bottom-bar container; commit() applies the change
        // asynchronously.
        fragmentTransaction.replace(R.id.bar_code_capture_activity_bottom_bar, fragmentToShowInBottom);
        fragmentTransaction.commit();
    }

    public static String extractApiKey(Barcode barcode) {
        // Takes all text after the last "&apikey=", including any parameters that follow it.
        String apiKey = substringAfterLast(barcode.displayValue, "&apikey=");
        Log.i(TAG, "API key extracted");
        return Uri.decode(apiKey);
    }

    public static String extractAccountName(Barcode barcode) {
        boolean asymEnabled = OTPApplication.asymmetricMode;
        String str = barcode.displayValue;
        String first = (asymEnabled) ? substringBefore(str, "?issuer=") : substringBefore(str, "?secret=");
        String[] split = first.split(":");
        if (split.length > 2) {
            return Uri.decode(split[2]);
        }
        return "";
    }

    public static String extractIssuer(Barcode barcode) {
        String issuer;
        String issuerKey = "&issuer=";
        boolean asymEnabled = OTPApplication.asymmetricMode;
        if (asymEnabled)
            issuerKey = "?issuer=";
        String afterKey = substringAfterLast(barcode.displayValue, issuerKey);
        // String.split drops trailing empty strings, so the empty branch is reached only when the
        // remainder consists solely of '&' characters.
        String[] split = afterKey.split("&");
        if (split.length > 0) {
            issuer = split[0];
        } else {
            issuer = "";
        }
        return Uri.decode(issuer);
    }

    public static String extractTenantId(Barcode qrCodeResult) {
        String str = qrCodeResult.displayValue;
        String tenantID = substringAfterLast(str, "&tenantid=");
        String[] split = tenantID.split("&");
        if (split.length > 0) {
            tenantID = split[0];
        } else {
            tenantID = "";
        }
        Log.i(TAG, "Tenant ID = " + tenantID);
        return Uri.decode(tenantID);
    }

    public static String extractSecretKey(Barcode qrCodeResult) {
        // The greedy group runs to the last "&issuer=", so "secret=AB&issuer=X" yields "AB";
        // unlike the other extractors the result is not URL-decoded.
        Pattern compile = Pattern.compile("secret=(.*)&issuer=");
        Matcher matcher = compile.matcher(qrCodeResult.displayValue);
        String secret = "";
        while (matcher.find()) {
            secret = matcher.group(1);
        }
        return secret;
    }

    public static String extractUserUuid(Barcode barcode)
    {
        boolean asymEnabled = OTPApplication.asymmetricMode;
        String str = barcode.displayValue;
        String result = "";
        // Asymmetric codes read the value after the last "&useruuid=" up to the next '&'; others
        // take everything between "useruuid=" and the last "&tenantid=".
        if (asymEnabled) {
            String afterKey = substringAfterLast(str, "&useruuid=");
            String[] split = afterKey.split("&");
            if (split.length > 0) {
                result = split[0];
            } else {
                result = "";
            }
        } else {

            Pattern compile = Pattern.compile("useruuid=(.*)&tenantid=");
            Matcher matcher = compile.matcher(str);
            String match = "";
            while (matcher.find()) {
                match = matcher.group(1);
                result = match;
            }
            result = match;
        }
        return Uri.decode(result);
    }

    public static boolean isAsymmetric(Barcode qrCodeResult) {
        // Decoding first means a percent-encoded "//asym" also counts.
        return Uri.decode(qrCodeResult.displayValue).contains("//asym");
    }

    public static boolean isValidOtp(Barcode qrCodeResult) {
        String str = qrCodeResult.displayValue;
        // Accepts either a symmetric code (secret and issuer markers) or an asymmetric one
        // ("//asym" plus "?issuer=").
        return (str.contains("?secret=") && str.contains("&issuer=")) || (str.contains("//asym") && str.contains("?issuer="));
    }

    // The user name is added as it appears in the code; the query values are URL-decoded.
    public static ArrayList parseOtpParts(Barcode qrCodeResult)
    {
        ArrayList arrayList = new ArrayList();
        // The value must contain '?', a path with at least three ':' fields and at least eight
        // query tokens, or an array index exception is thrown.
        String[] splitSecret = qrCodeResult.displayValue.split("\\?");
        String beforeQuery = splitSecret[0];
        // Splitting on '=' and '&' puts values at odd positions in a fixed order, e.g.
        // "secret=S&issuer=I&useruuid=U&tenantid=T" gives S, I, U, T at indexes 1, 3, 5, 7.
        String[] splitParams = splitSecret[1].split("[=&]");
        String[] nameList = beforeQuery.split(":");
        String encodedUsername = nameList[2];
        String rawSecretKey = splitParams[1];
        String encodedIssuer = splitParams[3];
        String rawUserUuid = splitParams[5];
        String TenantId = splitParams[7];
        String decodedSecret = Uri.decode(rawSecretKey);
        String decodedIssuer = Uri.decode(encodedIssuer);
        String decodedUserUuid = Uri.decode(rawUserUuid);
        String decodedTennantId = Uri.decode(TenantId);
        // The list order is user name, secret, issuer, user UUID, tenant ID.
        arrayList.add(encodedUsername);
        arrayList.add(decodedSecret);
        arrayList.add(decodedIssuer);
        arrayList.add(decodedUserUuid);
        arrayList.add(decodedTennantId);
        return arrayList;
    }

    public Barcode getBarcode() {
        return this.barcode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        // Requests a redraw so the new bounding box appears.
        postInvalidate();
    }

    @Override // GraphicOverlay.Graphic
    public void draw(Canvas canvas) {
        // Reads the volatile field once so the null check and the drawing use the same barcode.
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }
        // The bounding box is in camera-frame coordinates and is mapped into view coordinates
        // before drawing.
        RectF rectF = new RectF(barcode.getBoundingBox());
        rectF.left = translateX(rectF.left);
        rectF.top = translateY(rectF.top);
        rectF.right = translateX(rectF.right);
        rectF.bottom = translateY(rectF.bottom);
        canvas.drawRect(rectF, this.strokePaint);
        overlay = BarcodeCaptureActivity.getInstance().findViewById(R.id.graphicOverlay);
        // Validity is judged on the overlay's first graphic, not on this one, which must be a
        // BarcodeOverlayGraphic for the cast to succeed.
        instance = (BarcodeOverlayGraphic) overlay.getFirstGraphic();
        if (isValidOtp(instance.getBarcode()))
        {
            if (!OTPApplication.barcodeScanPending)
            {
                // Set before posting, so draws during the delay skip scheduling.
                OTPApplication.barcodeScanPending = true;
                // Hand the scanned code back to the activity after a short delay.
                new Handler().postDelayed(new Runnable()
                {
                    @Override // java.lang.Runnable
                    public void run()
                    {
                        lastBarcode = null;
                        // Reads the static instance when the task runs, which may differ from the
                        // one checked in draw.
                        BarcodeOverlayGraphic current = instance;
                        if (current != null) {
                            lastBarcode = current.getBarcode();
                            if (lastBarcode != null) {
                                Intent intent = new Intent();
                                intent.putExtra("Barcode", lastBarcode);
                                // The caller gets the barcode under the extra "Barcode" with
                                // result code 0.
                                BarcodeCaptureActivity.getInstance().setResult(0, intent);
                                BarcodeCaptureActivity.getInstance().finish();
                                // Cleared only on this path; if the instance or its barcode is
                                // null the flag stays set and no further hand-off is scheduled.
                                OTPApplication.barcodeScanPending = false;
                                return;
                            }
                            getTag();
                            return;
                        }
                        getTag();
                    }
                }, 1000);
                return;
            }
            return;
        }
        // Drawn 50 pixels left of and below the box.
        canvas.drawText("Not a valid OTP QR code", rectF.left - 50.0f, rectF.bottom + 50.0f, this.textPaint);
    }
}
