package com.mirelio.application;

import android.app.Application;
import android.content.Intent;

import com.mirelio.application.events.ChildCreatedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.Preferences;
import com.squareup.otto.Subscribe;

import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.models.User;

/**
 * Steps the tests share, each through the app's own service actions against the local backend.
 */
public final class TestApp {

    public static final String PASSWORD = "secret123";

    /** What the app posts on its bus */
    public static class Recorder {
        /**
         * Otto delivers each event to subscribers of its supertypes as well, so a parameter of
         * type Object receives everything posted.
         */
        public final List<Object> events = new ArrayList<>();

        public Recorder() {
            EventBus.getInstance().register(this);
        }

        @Subscribe
        public void on(Object event) {
            events.add(event);
        }

        /**
         * Newest match first; null when no event of that type was posted.
         */
        public <T> T last(Class<T> type) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.isInstance(events.get(i))) {
                    return type.cast(events.get(i));
                }
            }
            return null;
        }

        /**
         * Without this the recorder stays registered and keeps collecting events from later steps.
         */
        public void stop() {
            EventBus.getInstance().unregister(this);
        }
    }

    private TestApp() {}

    /** Starts a service action with extras given as name, value pairs, and runs it */
    public static void run(Class<?> service, String action, Object... extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service).setAction(action);
        // Extras go in name, value pairs: an odd count throws on the missing value, and a name
        // that is not a String throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String) {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            } else {
                // Anything but a String goes in as Serializable, e.g. the Long birth date and the
                // Gender enum; other values throw ClassCastException.
                intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
            }
        }
        app.startService(intent);
        // Pumped here so the action has run before the next step.
        Host.pump();
    }

    public static void register(String email, String username) throws Exception {
        run(MireLioService.class, "register", "email", email, "username", username, "firstName", "Ana",
                "lastName", "", "password", PASSWORD, "passwordConfirmation", PASSWORD, "country", "ES", "lang", "en");
    }

    /** A new account, signed in: returns its e-mail */
    public static String signUpAndIn() throws Exception {
        // nanoTime makes each address distinct, so repeated sign-ups against the same backend
        // never collide.
        String email = "parent" + System.nanoTime() + "@example.com";
        // The e-mail is also the username, which is what firstTimeLogin signs in with.
        register(email, email);
        run(MireLioService.class, "firstTimeLogin", "username", email, "password", PASSWORD);
        return email;
    }

    /** A new child of the signed-in account, made the current child */
    public static User addChild(String name) throws Exception {
        // Registered before the action runs, so the ChildCreatedEvent it posts is caught; if none
        // comes, last returns null and getUser throws.
        Recorder recorder = new Recorder();
        run(MireLioService.class, "createChild", "firstName", name, "lastName", "", "birthDay", 1500000000000L,
                "gender", User.Gender.FEMALE);
        recorder.stop();
        User child = recorder.last(ChildCreatedEvent.class).getUser();
        Preferences.setCurrentChild(RuntimeEnvironment.getApplication(), child.getId(), name);
        return child;
    }

    /** A monthly subscription bought in the store, its receipt recorded through the app's payment action */
    public static void subscribe() throws Exception {
        Preferences.setPaymentType(RuntimeEnvironment.getApplication(), "subscription");
        // The purchase token carries nanoTime, so no two calls send the same receipt.
        run(MireLioService.class, "payment", "response", "{\"productId\":\"mirelio_monthly_subscription\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseToken\":\"t" + System.nanoTime() + "\"}",
                "signature", "signature");
    }
}
