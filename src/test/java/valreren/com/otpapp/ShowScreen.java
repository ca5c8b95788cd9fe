/*
 * Starts `MainActivity` on a phone-sized screen. Google Play services and a Firebase token are
 * both faked, and a local `CpnsServer` is started. The app is then driven through the steps given
 * in the `steps` system property. `show()` restores the stored preferences before `onCreate()`,
 * points the app at the server, and replays the token refresh. It then hands each step to
 * `perform()`, which may switch control to a `BarcodeCaptureActivity` held in `scanner`;
 * `closeScanner()` later passes the scanner's result back. The `main`, `scanner` and `scanRequest`
 * fields carry this state from one step to the next. The current screen is printed and saved as a
 * PNG, and the preferences are written back when a data path was given.
 */
package valreren.com.otpapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.widget.EditText;


import cpns.CpnsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valreren.com.otpapp.FCM.ValrerenInstanceIDListenerService;

/**
 * The start command: MainActivity on a phone-sized screen, with Google Play services present,
 * a Firebase token and the CPNS stand-in on this machine (the device's and the host's part).
 *
 *   mvn -q test -Dtest=ShowScreen -Dapp.data=target/device [-Dsteps="tap:Set up passcode;type:123456;..."]
 *
 * -Dapp.data keeps the app's stored data between runs, as a device does. The steps are what a
 * person does, separated by ';': tap:TEXT, type:TEXT (into the focused field), fill:VIEW_ID=TEXT,
 * tab:N, wait:SECONDS, scan:QR_TEXT (the scanner's camera sees a code), back (leaves the scanner),
 * background, foreground, push:ACCOUNT:MESSAGE (CPNS sends a sign-in request for a registered
 * account), notification:ACTION (a button of the latest notification, or "open" / "dismiss").
 * Prints what the screen shows and writes target/screen.png. Without -Dapp.data and steps it is
 * the test of a fresh start. The stand-in is new at each run: the token Firebase gives at start
 * registers the stored push accounts with it again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = {ShadowPlayServices.class, ShadowFirebaseInstanceId.class},
        instrumentedPackages = "com.google.firebase.iid")
public class ShowScreen {
    private OTPApplication app;
    private CpnsServer cpns;
    // Replaced when a notification is opened with "open", so later steps act on the newly built
    // activity.
    private ActivityController<MainActivity> main;
    // Non-null only while the scanner is open; each step and the final print act on it instead of
    // `main` while it is set.
    private ActivityController<BarcodeCaptureActivity> scanner;
    // The start request that opened the scanner, needed to hand the scanner's result back to
    // `main` under the same request.
    private ShadowActivity.IntentForResult scanRequest;

    @Test
    public void show() throws Exception {
        app = OTPApplication.getInstance();
        String dataPath = System.getProperty("app.data");
        // Preferences are kept only when `app.data` is set; with no path, nothing is read or
        // written.
        File data = dataPath == null ? null : new File(dataPath, "preferences.ser");
        if (data != null && data.exists()) {
            // Restoring comes before the URL override and `onCreate()`, so the app starts from the
            // stored state but still talks to this run's new server.
            restore(data);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.USE_FINGERPRINT);
        cpns = new CpnsServer();
        cpns.start();
        // Stored with `commit()` rather than `apply()` so the server address is on disk before
        // `onCreate()` reads preferences.
        app.getPreferences("URL_UPDATED").edit().putString("url", cpns.baseUrl()).commit();
        app.onCreate();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Firebase hands the device its token at start; the app registers its push accounts with it
        Robolectric.buildService(ValrerenInstanceIDListenerService.class).create().get().onTokenRefresh();
        // Lets the services started by the token refresh run, so push accounts are registered with
        // the new server before any step.
        AppHost.runServices();

        String steps = System.getProperty("steps", "");
        // A blank step, such as the only one produced when no steps are given, is skipped rather
        // than rejected as unknown.
        for (String step : steps.split(";")) {
            if (!step.isBlank()) {
                System.out.println("> " + step.trim());
                perform(step.trim());
            }
        }
        // Printing shows whichever activity is in front, the scanner while it is still open.
        Activity top = scanner != null ? scanner.get() : main.get();
        print(top);
        if (data != null) {
            data.getParentFile().mkdirs();
            save(data);
        }
        cpns.stop();
        // Only a plain fresh start is asserted; runs with data or steps exist to show the screen,
        // not to pass or fail.
        if (data == null && steps.isBlank()) {
            assertTrue(AppHost.shows(top, app.getString(R.string.branding_title)));
        }
    }

    private void perform(String step) throws Exception {
        // Splitting on the first ':' only lets the argument contain colons, for example in a push
        // message.
        String[] parts = step.split(":", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        // Steps that act on the screen go to the scanner while it is open, otherwise to the main
        // activity.
        Activity top = scanner != null ? scanner.get() : main.get();
        switch (parts[0]) {
            case "tap" -> AppHost.tap(top, argument);
            case "type" -> AppHost.type(top, argument);
            case "fill" -> {
                // Split on the first '=' only, so the text may contain '='. The view id is looked
                // up by its resource name in the app's package.
                String[] field = argument.split("=", 2);
                EditText view = top.findViewById(app.getResources().getIdentifier(field[0], "id", app.getPackageName()));
                view.setText(field[1]);
            }
            case "tab" -> main.get().tabLayout.getTabAt(Integer.parseInt(argument)).select();
            case "wait" -> {
                // Sleeps in real time for the network threads and also advances the scheduler
                // clock by the same seconds, for tasks posted with a delay.
                Thread.sleep(Long.parseLong(argument) * 1000);
                AppHost.advance(Duration.ofSeconds(Long.parseLong(argument)));
            }
            case "scan" -> {
                // the camera sees a QR code; a valid one closes the scanner after a second
                ScanTest.see(argument);
                AppHost.advance(Duration.ofSeconds(1));
            }
            case "back" -> {
                // Assumes the scanner is open, as only a step following a scan request can be.
                scanner.get().onBackPressed();
                closeScanner();
            }
            case "background" -> main.pause().stop();
            case "foreground" -> main.restart().resume();
            case "push" -> {
                String[] push = argument.split(":", 2);
                // The tenant id is looked up by account name in the tenant preferences; an unknown
                // account gives an empty tenant id.
                String tenantId = app.getPreferences("TOTPTENANTID_PREF_UPDATED").getString(push[0], "");
                // The request uses a fixed location and a 120-second expiry.
                CpnsTest.deliver(cpns.createSignInRequest(tenantId, push[0], push[1], "Oslo", 120));
            }
            case "notification" -> {
                List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                // Acts on the most recently posted notification only.
                Notification notification = shown.get(shown.size() - 1);
                if (argument.equals("open")) {
                    // Opening builds a fresh `MainActivity` from the notification's content
                    // intent, as a tap on it would.
                    main = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
                } else if (argument.equals("dismiss")) {
                    AppHost.start(shadowOf(notification.deleteIntent).getSavedIntent());
                } else {
                    // Every action whose title matches is fired; if no title matches, nothing
                    // happens.
                    for (Notification.Action action : notification.actions) {
                        if (action.title.toString().equals(argument)) {
                            AppHost.start(shadowOf(action.actionIntent).getSavedIntent());
                        }
                    }
                }
            }
            default -> throw new IllegalArgumentException("unknown step " + step);
        }
        // network threads answer, and an activity the app started comes up
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of about 10 ms give background network threads time to answer, with
            // queued services run between them.
            AppHost.runServices();
            Thread.sleep(10);
        }
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // A scanner start request is what moves control to the scanner: `main` is stopped and the
        // scanner is built from the same intent.
        if (started != null && started.intent.getComponent().getClassName().equals(BarcodeCaptureActivity.class.getName())) {
            scanRequest = started;
            main.pause().stop();
            scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup();
        }
        // A scanner that finished by itself, such as after a valid code, is closed here, so the
        // next step acts on `main`.
        if (scanner != null && scanner.get().isFinishing()) {
            closeScanner();
        }
    }

    private void closeScanner() {
        // The result is read from the scanner after it is destroyed; then `main` receives it for
        // the stored request and resumes as it would on return.
        scanner.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(scanRequest.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        // Cleared before `main` resumes, so later steps and the final print go to `main` again.
        scanner = null;
        main.restart().resume();
        AppHost.runServices();
    }

    private void print(Activity top) throws Exception {
        System.out.println("=== " + top.getClass().getSimpleName() + " — title: " + top.getTitle());
        AppHost.dump(top.getWindow().getDecorView(), 0);
        // The latest dialog is printed only while it is still showing, so one already dismissed is
        // not reported as on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            AppHost.dump(dialog.getWindow().getDecorView(), 0);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("=== notification: " + shadowOf(notification).getContentTitle() + " — " + shadowOf(notification).getContentText());
        }
        android.view.View root = top.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the configured
        // screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output file can be changed with the `png` property.
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + png.getAbsolutePath());
    }

    /** The app's preference files, as the device keeps them between starts. */
    private void save(File file) throws Exception {
        HashMap<String, HashMap<String, Serializable>> all = new HashMap<>();
        File[] files = new File(app.getDataDir(), "shared_prefs").listFiles();
        // A missing `shared_prefs` directory gives no files, so an empty map is saved rather than
        // failing.
        for (File prefs : files == null ? new File[0] : files) {
            // The file name without ".xml" is the name `getSharedPreferences` takes to open the
            // same file.
            String name = prefs.getName().replaceAll("\\.xml$", "");
            HashMap<String, Serializable> values = new HashMap<>();
            for (Map.Entry<String, ?> entry : app.getSharedPreferences(name, 0).getAll().entrySet()) {
                Object value = entry.getValue();
                // Sets are copied into a `HashSet` so they can be serialized; the other preference
                // types are cast directly.
                values.put(entry.getKey(), value instanceof Set ? new HashSet<>((Set<?>) value) : (Serializable) value);
            }
            all.put(name, values);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(all);
        }
    }

    @SuppressWarnings("unchecked")
    private void restore(File file) throws Exception {
        HashMap<String, HashMap<String, Serializable>> all;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            all = (HashMap<String, HashMap<String, Serializable>>) in.readObject();
        }
        for (Map.Entry<String, HashMap<String, Serializable>> prefs : all.entrySet()) {
            // Each file is written with its own editor and committed at once, so every file is on
            // disk before `onCreate()` reads it.
            SharedPreferences.Editor editor = app.getSharedPreferences(prefs.getKey(), 0).edit();
            for (Map.Entry<String, Serializable> entry : prefs.getValue().entrySet()) {
                Object value = entry.getValue();
                // Only the six preference value types are written back; any other value is
                // skipped.
                if (value instanceof String) {
                    editor.putString(entry.getKey(), (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(entry.getKey(), (Float) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(entry.getKey(), (Set<String>) value);
                }
            }
            editor.commit();
        }
    }
}
