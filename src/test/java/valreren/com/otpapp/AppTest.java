package valreren.com.otpapp;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
 * services are present (the device's part), and the one-time-password clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class, instrumentedPackages = "unnamed")
public abstract class AppTest {
    private static final Class<?>[] STATEFUL = {OTPApplication.class, ServerConfig.class, MainActivity.class,
            BarcodeCaptureActivity.class, BarcodeOverlayGraphic.class, AccountListFragment.class, NotificationListFragment.class};
    private static final Map<Field, Object> FIRST_VALUES = new HashMap<>();

    protected OTPApplication app;

    @Before
    public void freshProcess() throws IllegalAccessException {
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
        app.reloadPreferences();
    }

    @After
    public void deleteFirebase() {
        for (FirebaseApp firebaseApp : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) {
            firebaseApp.delete();
        }
    }

    protected MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        return activity;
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
