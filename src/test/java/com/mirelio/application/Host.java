package com.mirelio.application;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import manabook.backend.ManabookBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, where nothing runs by itself: it starts
 * each service intent and each activity that the app starts, gives MediaPlayer its media info and
 * binds the billing stand-in. It does none of the app's own work.
 */
public final class Host {

    private static ManabookBackend sBackend;
    private static final List<ActivityController<?>> sActivities = new ArrayList<>();
    /**
     * IntentServices whose work is still running; pump() waits for it to empty.
     */
    private static final Set<Object> sWorkers = ConcurrentHashMap.newKeySet();

    private Host() {}

    /** The local backend, started once, with the app's endpoint pointed at it */
    public static synchronized ManabookBackend backend() throws Exception {
        if (sBackend == null) {
            // Started once per JVM and shared by every test.
            sBackend = new ManabookBackend(0).start();
        }
        // Set on each call, not only at the first start.
        System.setProperty("manabook.endpoint", sBackend.getEndpoint());
        return sBackend;
    }

    /** Sets up what the device gives the app: its id, media info and the store's billing service */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // a new process: no cache left open by an earlier run of the app in this JVM
        ReflectionHelpers.setStaticField(ManabookCache.class, "mCouch", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ManabookCache.class, "DATABASES")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ManabookCache.class, "REFCOUNT")).clear();
        // The same device id in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Every media source reports 1000 ms long and ready with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
                new BillingServiceStandIn(app));
        clearAnimations();
    }

    /**
     * Builds and shows an activity, as the launcher or another activity starts it, and gives its
     * window the focus; one that finishes in onCreate is destroyed at once, as the system does.
     */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        // An activity that finished in onCreate is never started or kept.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            // The same lifecycle order the system follows for a new activity.
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            sActivities.add(controller);
        }
        return controller.get();
    }

    /** The next activity the app started, built and shown; null when it started none */
    @SuppressWarnings("unchecked")
    public static Activity nextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // The started intent must name its component class.
        return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Runs what the app has handed to the system until it is quiet: the main looper's messages and
     * each started service intent, waiting for the app's own background threads.
     */
    public static void pump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        // Quiet means ten idle checks in a row, about 200 ms. At the 30 s limit it returns without
        // error.
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                runService(service);
                quiet = 0;
            } else {
                Thread.sleep(20);
                // A pending message or a running worker starts the count again.
                quiet = shadowOf(Looper.getMainLooper()).isIdle() && sWorkers.isEmpty() ? quiet + 1 : 0;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            return; // another app's service (e.g. Play services), which this host does not have
        }
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // An IntentService does its work on this thread and ends. Other services get one start
            // command with id 1.
            Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService((Class<android.app.Service>) serviceClass, intent).create().startCommand(0, 1);
        }
    }

    /** Ends every activity the host built, as the system does when the app is closed */
    public static void close() {
        for (ActivityController<?> controller : sActivities) {
            // Skips activities already destroyed, for example by destroyFinished.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        sActivities.clear();
    }

    /** The text a person sees on the activity: every shown TextView, top to bottom */
    public static List<String> visibleText(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    public static List<String> visibleText(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Puts the activity's window in front, as the window manager does for the activity on top: shown
     * (this host leaves every window's visibility GONE) and with the input focus.
     */
    public static void front(Activity activity) throws Exception {
        // The decor view's parent is the window's root; the method is not public, so it is called
        // by reflection.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        for (ActivityController<?> controller : sActivities) {
            if (controller.get() == activity) {
                controller.windowFocusChanged(true);
            }
        }
        pump();
    }

    /**
     * As pump(), but each IntentService's work runs on a worker thread while the main looper goes
     * on, as on a device, until shown() holds on the main thread; pump() waits for that work to end.
     */
    public static void pumpUntil(BooleanSupplier shown) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 30000;
        // Unlike pump(), running out of time here fails the test.
        while (!shown.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not shown in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service == null) {
                Thread.sleep(20);
            } else if (service.getComponent() != null
                    && IntentService.class.isAssignableFrom(Class.forName(service.getComponent().getClassName()))) {
                startWorker(service);
            } else {
                runService(service);

            }
        }
    }

    /** Builds the activity again from its saved state, as the system does when the device rotates: returns the new one */
    public static Activity recreate(Activity activity) throws Exception {
        for (ActivityController<?> controller : sActivities) {
            if (controller.get() == activity) {
                controller.recreate();
                pump();
                return controller.get();
            }
        }
        // null for an activity this host did not build.
        return null;
    }

    /** Destroys each activity the host built that has finished, as the system does after finish() */
    public static void destroyFinished() {
        for (ActivityController<?> controller : sActivities) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * The device's microphone: a MediaRecorder records a short sound into its output file, which
     * it writes from the start. Tests that record give it with @Config(shadows = Host.Microphone.class).
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * The bytes every recording is made of.
         */
        private static final byte[] SOUND = Base64.getDecoder().decode("UklGRiQAAABXQVZFZm10IBAAAAABAAEAQB8AAIA+AAACABAAZGF0YQAAAAA=");

        @Implementation
        @Override
        protected void start() {
            super.start();
            // Opening the stream truncates the file, so it is written from the start.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(SOUND);
            } catch (IOException e) {
                // Unchecked, so the failure surfaces from start().
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void startWorker(Intent intent) throws ClassNotFoundException {
        IntentServiceController<IntentService> controller = Robolectric.buildIntentService(
                (Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent).create();
        Handler main = new Handler(Looper.getMainLooper());
        // Added before the thread starts, so pump() sees the work at once.
        sWorkers.add(controller);
        new Thread(() -> {
            try {
                // onHandleIntent is protected, so it is called by reflection.
                ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                        ClassParameter.from(Intent.class, intent));
            } finally {
                // Runs even when the work throws, so pump() never waits for ever.
                main.post(() -> {
                    controller.destroy();
                    sWorkers.remove(controller);
                });
            }
        }).start();
    }

    /** Takes the device off (or back on) its mobile network, with the system's connectivity broadcast */
    public static void setOnline(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online);
        // Offline: no active network at all.
        shadowOf(manager).setActiveNetworkInfo(online ? mobile : null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Receivers learn of the change as they would on a device.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A new app process has no animation in flight. The animation library (nineoldandroids) keeps
     * its running animations in static lists, and a test that ends while one runs leaves it there
     * with no frame to come: a later one would then never be started.
     */
    private static void clearAnimations() {
        try {
            // The library's per-thread lists of animations.
            for (String name : new String[] {"sAnimations", "sPendingAnimations", "sDelayedAnims", "sEndingAnims", "sReadyAnims"}) {
                Field field = ValueAnimator.class.getDeclaredField(name);
                field.setAccessible(true);
                ((List<?>) ((ThreadLocal<?>) field.get(null)).get()).clear();
            }
        } catch (ReflectiveOperationException e) {
            // A missing field means the library no longer matches these names.
            throw new IllegalStateException(e);
        }
    }
}
