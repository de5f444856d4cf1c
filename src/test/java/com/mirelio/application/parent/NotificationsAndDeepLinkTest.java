/*
 * Drives the app against Host's local backend, with an account that setUp signs up, signs in and
 * subscribes, and that tearDown closes. One test waits for the app to register its push token with
 * the backend. It then delivers a push broadcast and follows the notification it raises back into
 * MainActivity. The other test resolves a browsable app link, launches it, and checks that it ends
 * on the child selector.
 */
package com.mirelio.application.parent;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mirelio.application.DeepLinkActivity;
import com.mirelio.application.Host;
import com.mirelio.application.MainActivity;
import com.mirelio.application.R;
import com.mirelio.application.TestApp;
import com.mirelio.application.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import manabook.backend.ManabookBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications and the app link, with a signed-in, subscribed account.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndDeepLinkTest {

    private Application mApp;
    /**
     * Kept so the tests can read the device records the app sends, which are keyed by device id.
     */
    private ManabookBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = Host.backend();
        Host.install();
        mApp = RuntimeEnvironment.getApplication();
        TestApp.signUpAndIn();
        TestApp.subscribe();
    }

    @After
    public void tearDown() {
        Host.close();
    }

    @Test
    public void theSignedInAppRegistersForPushesAndAPushOpensTheApp() throws Exception {
        Host.launch(MainActivity.class, new Intent(mApp, MainActivity.class));
        Host.pump();
        // the registration runs on a background thread of the app
        long deadline = System.currentTimeMillis() + 10000;
        // Pumps until the device record shows the signed-in user, or until ten seconds of wall
        // time pass. If time runs out, the assertion below fails instead of the loop hanging.
        while (!registered() && System.currentTimeMillis() < deadline) {
            Host.pump();
        }
        assertTrue(registered());
        // The token the backend received must be the one the app stored for itself.
        assertEquals(Preferences.getGCMToken(mApp), mBackend.getDevices().get("a1b2c3d4e5f60718").get("token"));

        // An ordered broadcast of the push receive action, aimed at the app's own package, with
        // the message in the "default" extra. The null permission means no receiver needs one.
        mApp.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName())
                .putExtra("default", "A new book is waiting"), null);
        Host.pump();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, with the app name as its title and the pushed
        // message as its text.
        assertEquals(1, notifications.size());
        assertEquals(mApp.getString(R.string.app_name), notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new book is waiting", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Firing the notification's pending intent must start MainActivity.
        notifications.get(0).contentIntent.send();
        assertTrue(Host.nextActivity() instanceof MainActivity);
    }

    @Test
    public void anAppLinkOpensTheApp() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mirelio://books")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route the link to DeepLinkActivity before the activity is launched.
        assertEquals(DeepLinkActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Host.launch(DeepLinkActivity.class, link);
        Host.pump();
        // DeepLinkActivity hands over to MainActivity, and the second pump lets MainActivity show
        // its child selector.
        MainActivity main = (MainActivity) Host.nextActivity();
        Host.pump();
        assertTrue(Host.visibleText(main.getSupportFragmentManager().findFragmentByTag("ChildSelectorDialog").getView())
                .contains(mApp.getString(R.string.childselector_title)));
    }

    /**
     * True once the backend holds a device record for the fixed id whose user_id, compared as
     * text, equals the stored user id. String.valueOf lets a numeric or missing value be compared
     * without a cast.
     */
    private boolean registered() {
        Map<String, Object> device = mBackend.getDevices().get("a1b2c3d4e5f60718");
        return device != null && String.valueOf(device.get("user_id")).equals(Preferences.getUserId(mApp));
    }
}
