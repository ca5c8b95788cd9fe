package valreren.com.otpapp;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cpns.CpnsServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unnamed.BarcodeOverlayGraphic;
import unnamed.ServerConfig;

/**
 * Each test is a fresh install started anew: Robolectric keeps static fields from one test to the
 * next in the same class loader, so the app's statics go back to their first values. Google Play
 * services are present and Firebase has issued a token (the device's part), the one-time-password
 * clock is Robolectric's, and the CPNS stand-in runs on this machine at the app's server address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowFirebaseInstanceId.class}, instrumentedPackages = {"unnamed", "com.google.firebase.iid"})
public abstract class AppTest {
    private static final Class<?>[] STATEFUL = {OTPApplication.class, ServerConfig.class, MainActivity.class,
            BarcodeCaptureActivity.class, BarcodeOverlayGraphic.class, AccountListFragment.class, NotificationListFragment.class};
    private static final Map<Field, Object> FIRST_VALUES = new HashMap<>();

    protected OTPApplication app;
    protected CpnsServer cpns;

    @Before
    public void freshProcess() throws IllegalAccessException, IOException {
        app = OTPApplication.getInstance();
        for (Class<?> type : STATEFUL) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getName().equals("instance") && type == OTPApplication.class) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (FIRST_VALUES.containsKey(field)) {
                    field.set(null, FIRST_VALUES.get(field));
                } else {
                    FIRST_VALUES.put(field, value);
                }
            }
        }
        // the device's own id, which Robolectric leaves unset; the app reads it at start
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        app.onCreate();
        ShadowFirebaseInstanceId.token = "device-token-1";
        ShadowPlayServices.reset();
        cpns = new CpnsServer();
        cpns.start();
        useServer(cpns.baseUrl());
    }

    /** The server address as the app stores it and reads it at start. */
    protected void useServer(String url) {
        app.getPreferences("URL_UPDATED").edit().putString("url", url).commit();
        ServerConfig.submitUrl = url + "/SubmitRequest";
    }

    @After
    public void stop() {
        cpns.stop();
        for (FirebaseApp firebaseApp : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) {
            firebaseApp.delete();
        }
    }

    protected ActivityController<MainActivity> main;

    protected MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        return main.get();
    }

    /** First start: the passcode is set and the first privacy page passed; the accounts page shows. */
    protected MainActivity registered(String passcode) {
        MainActivity activity = start();
        AppHost.tap(activity, "Set up passcode");
        AppHost.type(activity, passcode);
        AppHost.type(activity, passcode);
        AppHost.tap(activity, "Continue");
        return activity;
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
