/*
 * Drives MainActivity end to end under Robolectric: each test builds a backend account with
 * children through account, paidAccount or pay, launches the activity with start or startWith,
 * then acts on it with taps, long presses and typed gate codes, and checks the dialogs, toasts,
 * preferences, the cache and what the backend returns through service actions. The tests share two
 * fields: the cache, opened by account, and main, replaced on every launch and recreate and read
 * by every screen helper. So account must run before start, and start before any screen helper.
 * tearDown releases Host, the cache and the added purchases after each test.
 */
package com.mirelio.application.main;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.mirelio.application.Host;
import com.mirelio.application.MainActivity;
import com.mirelio.application.R;
import com.mirelio.application.TestApp;
import com.mirelio.application.TestApp.Recorder;
import com.mirelio.application.bookplayer.BookPlayerActivity;
import com.mirelio.application.bookshelf.BookshelfFragment;
import com.mirelio.application.childprofile.ChildCreateProfileFragment;
import com.mirelio.application.childprofile.ChildEditProfileFragment;
import com.mirelio.application.dialogs.ChildMedalsGridDialog;
import com.mirelio.application.dialogs.ChildSelectorDialog;
import com.mirelio.application.dialogs.SubscribeDialog;
import com.mirelio.application.dialogs.TrialDialog;
import com.mirelio.application.events.BooksSyncEvent;
import com.mirelio.application.events.LoadChildrenEvent;
import com.mirelio.application.events.PaymentHistoryEvent;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.ChildProfileAvatar;
import com.mirelio.application.utils.PaymentUtils.TrialChildDialog;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.view.ChildResourceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.prirevia.manabook.api.ManabookFactory;
import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Payment;
import jp.co.prirevia.manabook.api.models.User;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity from the app's start after sign-up: the subscription check, the pay-wall and the
 * purchase, the parent gate, choosing, adding, editing and deleting a child, the profile page, music.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fragment tags of the parent gate and the parent zone, looked up through dialog().
     */
    private static final String GATE = "ChildModeDialog";
    private static final String PARENT_ZONE = "ParentZoneDialogFragment";
    /**
     * A word's index in this list is its digit, so passGate turns "three" into 3.
     */
    private static final List<String> DIGITS = Arrays.asList("zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine");

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Opened only by account(), so it stays null in a test that never calls it, and tearDown skips
     * it then.
     */
    private ManabookCache mCache;
    private MainActivity main;

    @After
    public void tearDown() {
        // Purchases added to the billing service are cleared too, so a later test does not find
        // them.
        Host.close();
        if (mCache != null) {
            ManabookCache.closeCache(mCache);
        }
        BillingServiceStandIn.clear();
    }

    @Test
    public void unpaidThePayWallShowsAPurchaseIsRefusedAndRestoreRecordsOnlyWhatWasBought() throws Exception {
        Host.backend().confirm(account("Lu"));
        start();
        assertNotNull(dialog(TrialChildDialog.TAG)); // child mode: a notice, no purchase
        confirm(); // "I am a grown-up"
        passGate();
        assertTrue(Host.visibleText(dialog(SubscribeDialog.TAG)).containsAll(Arrays.asList(
                "Monthly subscription", "Yearly subscription", "Endless subscription")));

        tap(in(SubscribeDialog.TAG, R.id.subscribe_dialog_monthly_button));
        assertEquals(mApp.getString(R.string.error_tryagain), ShadowToast.getTextOfLatestToast());
        tap(in(SubscribeDialog.TAG, R.id.subscribe_dialog_restore_subscription_button));
        assertTrue(payments().isEmpty());

        BillingServiceStandIn.addPurchase("inapp", "mirelio_endless_subscription",
                receipt("mirelio_endless_subscription", System.currentTimeMillis()), "signature");
        tap(in(SubscribeDialog.TAG, R.id.subscribe_dialog_restore_subscription_button));
        assertEquals(mApp.getString(R.string.payment_message_success), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(SubscribeDialog.TAG));
        assertEquals("mirelio_endless_subscription", payments().get(0).getProduct().getProductId());
        assertNull(payments().get(0).getExpiration()); // the one-time product, not a subscription

        // Closing Host and starting again stands for a fresh launch of the app.
        Host.close();
        start();
        assertTrue(Preferences.getAccountState(mApp));
        assertNull(dialog(TrialChildDialog.TAG));
    }

    @Test
    public void aProductIsBoughtFromTheParentZone() throws Exception {
        // The yearly purchase is added to billing before the parent zone opens, so the subscribe
        // button's purchase succeeds.
        Host.backend().confirm(account("Lu"));
        TestApp.subscribe();
        start();
        tap(in(TrialDialog.TAG, R.id.trial_ok_button));
        tap(tile("Lu"));
        BillingServiceStandIn.addPurchase("subs", "mirelio_yearly_subscription",
                receipt("mirelio_yearly_subscription", System.currentTimeMillis()), "signature");

        tap(main.findViewById(R.id.menu_config_button));
        passGate();
        tap(in(PARENT_ZONE, R.id.parentworld_subscribe_button));
        tap(in(SubscribeDialog.TAG, R.id.subscribe_dialog_yearly_button));
        assertEquals(mApp.getString(R.string.payment_message_success), ShadowToast.getTextOfLatestToast());
        Payment payment = payments().get(1);
        assertEquals("mirelio_yearly_subscription", payment.getProduct().getProductId());
        // 360 days is 360 × 86400000 = 31,104,000,000 ms; the expiration must fall after now plus
        // that, which a yearly term passes and a monthly one would not.
        assertTrue(payment.getExpiration().after(new Date(System.currentTimeMillis() + 360L * 86400000)));
    }

    @Test
    public void oneActivePaymentShowsTheTrialNoticeOnceWithTheDaysLeft() throws Exception {
        account("Lu");
        // Bought 9.5 days ago. With a 30-day month, about 20.5 days are left and toDays truncates
        // that to 20. The half day keeps the count clear of a day boundary while the test runs.
        Instant bought = Instant.now().minus(Duration.ofDays(10)).plus(Duration.ofHours(12));
        pay("mirelio_monthly_subscription", bought.toEpochMilli(), "subscription");
        long daysLeft = Duration.between(Instant.now(), bought.atOffset(ZoneOffset.UTC).plusMonths(1)).toDays();

        start();
        assertNull(dialog(TrialChildDialog.TAG));
        assertEquals("Your free trial ends in " + daysLeft + " days.",
                ((TextView) in(TrialDialog.TAG, R.id.trial_layout_subtitle)).getText().toString());
        tap(in(TrialDialog.TAG, R.id.trial_ok_button));
        assertNull(dialog(TrialDialog.TAG));

        // The second launch shows neither dialog, so the trial notice appears only once.
        Host.close();
        start();
        assertNull(dialog(TrialDialog.TAG));
        assertNull(dialog(TrialChildDialog.TAG));
    }

    @Test
    public void offlineOnlyAnExpiredStoredDateShowsThePayWall() throws Exception {
        account("Lu");
        TestApp.subscribe();
        // Online, the expiry date is stored in Preferences, and the offline launch below is judged
        // by it alone.
        start(); // online: the check stores the subscription's expiry date
        Host.close();
        network(null);
        start();
        assertNull(dialog(TrialChildDialog.TAG));
        Host.close();

        // The stored expiry is moved 60000 ms (one minute) into the past, so the offline launch
        // now finds it expired and shows the notice.
        Preferences.setPaymentExpirationDate(mApp, new Date(System.currentTimeMillis() - 60000)); // time passed
        start();
        assertNotNull(dialog(TrialChildDialog.TAG));
    }

    @Test
    public void theParentGateOpensWithTheShownCodeAndClosesAfterThreeWrongOnes() throws Exception {
        startWith("Lu");
        tap(main.findViewById(R.id.menu_config_button));
        View gate = dialog(GATE);
        // One wrong four-digit try makes the gate shake but keeps it open.
        typeCode(gate, "1111");
        assertNotNull(gate.getAnimation()); // it shakes
        Host.pump();
        assertNotNull(dialog(GATE));
        // Eight ones are the second and third wrong tries, so the gate closes without opening the
        // parent zone.
        typeCode(gate, "11111111");
        Host.pump();
        assertNull(dialog(GATE));
        assertNull(dialog(PARENT_ZONE));

        // A newly opened gate starts the count again: two wrong tries, then the right code on the
        // third.
        tap(main.findViewById(R.id.menu_config_button));
        typeCode(dialog(GATE), "11111111");
        passGate(); // the third try of a new gate
        assertNotNull(dialog(PARENT_ZONE));
    }

    @Test
    public void theBookshelfAndTheMenuAvatarFollowTheChosenChild() throws Exception {
        paidAccount("Lu");
        // Adds a second child through the service's createChild action, outside the screen, before
        // the app starts.
        TestApp.run(MireLioService.class, "createChild", "firstName", "Max", "lastName", "",
                "birthDay", 1500000000000L, "gender", User.Gender.MALE);
        start();
        tap(tile("Max"));
        assertNull(dialog(ChildSelectorDialog.TAG));
        assertShowing("Max");

        Host.close(); // the next start: the selector over Max's bookshelf
        start();
        tap(tile("Lu"));
        assertShowing("Lu");
    }

    @Test
    public void aChildIsAddedThroughTheAddTileOnlineAndUpToTheMost() throws Exception {
        // Three children plus the added Max make four, the most the account takes, which the fifth
        // try at the end checks.
        paidAccount("A", "B", "C");
        start();
        // With no active network, Add followed by the gate shows the network-failure dialog
        // instead of the form; the network returned here is set back once that dialog is
        // confirmed.
        NetworkInfo online = network(null);
        tap(tile("Add"));
        passGate();
        assertTrue(shownDialogs().contains(mApp.getString(R.string.error_network_failure_subtitle)));
        confirm();
        network(online);

        tap(tile("Add"));
        passGate();
        String form = ChildCreateProfileFragment.class.getSimpleName();
        ((EditText) in(form, R.id.child_profile_edit_name)).setText("Max");
        ((NumberPicker) in(form, R.id.age_numberPicker)).setValue(5);
        tap(in(form, R.id.child_profile_create_boy_txt));
        // Index 2 is the third item, and the backend keeps that position counted from 1, as the
        // "3" checked below shows.
        String avatar = pick(in(form, R.id.child_profile_edit_avatar_recycler), 2);
        String background = pick(in(form, R.id.child_profile_edit_background_recycler), 2);
        tap(in(form, R.id.child_profile_create_save));

        // The saved child becomes the current one, so the cache is read by the current child's id.
        ChildProfile profile = (ChildProfile) mCache.get(Preferences.getCurrentChildId(mApp), ChildProfile.class);
        assertEquals(avatar, profile.getCurrentAvatarId());
        assertEquals(background, profile.getCurrentBackgroundId());
        User max = child("Max");
        assertEquals(max.getId(), profile.getId());
        assertEquals(User.Gender.MALE, max.getGender());
        assertEquals(5, max.getAge());
        assertEquals("3", max.getMetaAttribute("avatar"));
        assertShowing("Max");

        tap(tile("Add")); // a fifth child is past the account's most
        passGate();
        assertTrue(shownDialogs().contains(mApp.getString(R.string.childselector_error_maxchildrenamount_subtitle)));
        assertNull(dialog(form));
    }

    @Test
    public void aGirlAddedWithoutPickingKeepsTheGirlsAvatarAndBackground() throws Exception {
        paidAccount("A");
        start();
        tap(tile("Add"));
        passGate();
        String form = ChildCreateProfileFragment.class.getSimpleName();
        ((EditText) in(form, R.id.child_profile_edit_name)).setText("Mia");
        tap(in(form, R.id.child_profile_create_girl_txt));
        tap(in(form, R.id.child_profile_create_save));

        // With no pick, the girl gets avatar entry 0 and background entry 1, stored on the backend
        // as "1" and "2".
        ChildProfile profile = (ChildProfile) mCache.get(child("Mia").getId(), ChildProfile.class);
        assertEquals(profile.getAvatars().get(0).getEnableResId(), profile.getCurrentAvatarId());
        assertEquals(profile.getBackgrounds().get(1).getEnableResId(), profile.getCurrentBackgroundId());
        assertEquals("1", child("Mia").getMetaAttribute("avatar"));
        assertEquals("2", child("Mia").getMetaAttribute("background"));
    }

    @Test
    public void anAddRefusedByTheBackendCanBeSavedAgain() throws Exception {
        // The account has three children, so one place is left when the form opens.
        paidAccount("A", "B", "C");
        start();
        tap(tile("Add"));
        passGate();
        String form = ChildCreateProfileFragment.class.getSimpleName();
        ((EditText) in(form, R.id.child_profile_edit_name)).setText("Mia");
        tap(in(form, R.id.child_profile_create_girl_txt));
        // meanwhile the account's fourth and last child is added on another device
        ManabookFactory.newServerInstance(mApp, new URL(Host.backend().getEndpoint()), "other")
                .createChild("D", "", new Date(1500000000000L), User.Gender.MALE.getCode(), Preferences.getAuthToken(mApp));
        tap(in(form, R.id.child_profile_create_save));

        assertEquals(mApp.getString(R.string.error_tryagain), ShadowToast.getTextOfLatestToast());
        // After the refusal the save button is enabled again, so the form can be saved once more.
        assertTrue(in(form, R.id.child_profile_create_save).isEnabled());
    }

    @Test
    public void theCurrentChildIsEditedInBackendAndCache() throws Exception {
        startWith("Lu");
        tap(main.findViewById(R.id.menu_profile_button));
        tap(main.findViewById(R.id.child_profile_edit_button));
        String form = ChildEditProfileFragment.TAG;
        tap(in(form, R.id.child_profile_edit_avatar_button));
        // Avatar index 2 and background index 3 below come back from the backend as "3" and "4".
        String avatar = pick(in("ChildResourceGridDialog", R.id.child_resource_recycler), 2);
        tap(in(form, R.id.child_profile_edit_background_button));
        String background = pick(in("ChildResourceGridDialog", R.id.child_resource_recycler), 3);
        ((EditText) in(form, R.id.child_profile_edit_name)).setText("Luna");
        tap(in(form, R.id.child_profile_edit_save));

        ChildProfile profile = (ChildProfile) mCache.get(Preferences.getCurrentChildId(mApp), ChildProfile.class);
        assertEquals("Luna", profile.getName());
        assertEquals(avatar, profile.getCurrentAvatarId());
        assertEquals(background, profile.getCurrentBackgroundId());
        User luna = child("Luna");
        assertEquals("3", luna.getMetaAttribute("avatar"));
        assertEquals("4", luna.getMetaAttribute("background"));
        assertEquals(1500000000000L, luna.getBirthday().getTime()); // the age (8+) was left as it was

        tap(main.findViewById(R.id.child_profile_edit_button));
        ((NumberPicker) in(form, R.id.age_numberPicker)).setValue(4);
        tap(in(form, R.id.child_profile_edit_save));
        assertEquals(4, child("Luna").getAge());
    }

    @Test
    public void aLongPressedChildIsDeletedAndTheCurrentChildMovesToAnother() throws Exception {
        startWith("Lu", "Max");
        Host.close();
        start(); // the selector over Lu's bookshelf

        // performLongClick triggers the long-click directly; the delete is then confirmed and
        // passes the gate.
        tile("Lu").performLongClick();
        confirm();
        passGate();
        List<User> children = mCache.getChildren();
        assertEquals(1, children.size());
        assertEquals("Max", children.get(0).getFirstName());
        // With Lu deleted, Max becomes the current child, both in Preferences and in the
        // selector's remaining tiles.
        assertEquals(children.get(0).getId(), Preferences.getCurrentChildId(mApp));
        assertNull(child("Lu"));
        assertFalse(Host.visibleText(dialog(ChildSelectorDialog.TAG)).contains("Lu"));
        tap(tile("Max"));
        assertShowing("Max");
    }

    @Test
    public void aLongPressOnAChildAsksToDeleteItWithoutChoosingIt() throws Exception {
        startWith("Lu", "Max");
        String lu = Preferences.getCurrentChildId(mApp);
        Host.close();
        start(); // the selector over Lu's bookshelf

        // A real touch held down, unlike performLongClick above, then the delete dialog is
        // cancelled with its negative button.
        longPress(tile("Max"));
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2)); // cancel
        assertNotNull(dialog(ChildSelectorDialog.TAG));
        assertEquals(lu, Preferences.getCurrentChildId(mApp));
    }

    @Test
    public void theGridsOfTheProfileCloseWhenTheScreenIsRecreated() throws Exception {
        startWith("Lu");
        tap(main.findViewById(R.id.menu_profile_button));
        tap(main.findViewById(R.id.child_profile_badges_button));
        assertNotNull(dialog(ChildMedalsGridDialog.class.getSimpleName()));
        // The activity is rebuilt from its saved state, and the medals grid does not come back.
        recreate();
        assertNull(dialog(ChildMedalsGridDialog.class.getSimpleName()));

        tap(tile("Lu")); // the new screen's selector
        tap(main.findViewById(R.id.menu_profile_button));
        tap(main.findViewById(R.id.child_profile_edit_button));
        tap(in(ChildEditProfileFragment.TAG, R.id.child_profile_edit_avatar_button));
        // The resource grid closes on recreate while the edit form it was opened from stays.
        recreate();
        assertNull(dialog("ChildResourceGridDialog"));
        assertNotNull(dialog(ChildEditProfileFragment.TAG));
    }

    @Test
    public void theProfilePageShowsTheChildsLevelMedalsAndLastReadBooks() throws Exception {
        startWith("Lu");
        // The first synced book is linked to Lu through addChildBook and marked read in the cached
        // profile before the profile page opens, so the page shows exactly one last-read book.
        Book book = answer(BooksSyncEvent.class, "syncBooks").getBooks().get(0); // read to its end, as the reader stores it
        String lu = Preferences.getCurrentChildId(mApp);
        TestApp.run(MireLioService.class, "addChildBook", "childId", lu, "book", book);
        ChildProfile profile = (ChildProfile) mCache.get(lu, ChildProfile.class);
        profile.addBookRead(book.getId());
        mCache.update(profile);
        tap(main.findViewById(R.id.menu_profile_button));

        assertTrue(Host.visibleText(main).containsAll(Arrays.asList("Lu", "Level 1", "Little bookworm")));
        assertImage(R.id.child_profile_picture, profile.getCurrentAvatarId());
        assertImage(R.id.child_profile_bg, profile.getCurrentBackgroundId());
        RecyclerView medals = (RecyclerView) main.findViewById(R.id.child_profile_badges_recycler);
        assertEquals(profile.getMedals().size(), medals.getAdapter().getItemCount());
        ChildResourceView medal = (ChildResourceView) medals.getChildAt(0);
        tap(medal);
        // Tapping a medal shows a dialog holding its full name.
        assertTrue(shownDialogs().contains(medal.resource.getResourceFullName()));

        RecyclerView lastRead = (RecyclerView) main.findViewById(R.id.child_profile_last_read_recycler);
        assertEquals(1, lastRead.getAdapter().getItemCount());
        tap(lastRead.getChildAt(0).findViewById(R.id.book_profile_item_overlay)); // the cover opens the book
        Intent player = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BookPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The book reaches BookPlayerActivity as a serializable extra under "book".
        assertEquals(book.getId(), ((Book) player.getSerializableExtra("book")).getId());
        tap(main.findViewById(R.id.child_profile_last_read_button)); // the full list
        assertEquals(1, ((RecyclerView) in("ExtendedBookListDialogFragment", R.id.child_resource_recycler))
                .getAdapter().getItemCount());
    }

    @Test
    public void theSoundButtonStopsAndRestartsTheMusic() throws Exception {
        startWith("Lu");
        // The activity's backgroundMusic field is read by reflection, since the test checks the
        // player itself.
        MediaPlayer music = ReflectionHelpers.getField(main, "backgroundMusic");
        assertTrue(music.isPlaying());
        tap(main.findViewById(R.id.menu_sound_button));
        assertFalse(music.isPlaying());
        tap(main.findViewById(R.id.menu_sound_button));
        assertTrue(music.isPlaying());
    }

    @Test
    public void theLibraryTappedBeforeTheChildsProfileHasLoadedOpensWhenItHas() throws Exception {
        startWith("Lu");
        Host.close();
        // Launched without pumping, so the profile is still loading when the library is tapped;
        // the bookshelf must still follow once it has loaded.
        main = Host.launch(MainActivity.class, new Intent()); // the child's profile loads in the background
        tap(main.findViewById(R.id.menu_library_button));
        assertShowing("Lu");
    }

    @Test
    public void theLastReadBooksCloseWhenTheSystemRebuildsTheScreen() throws Exception {
        startWith("Lu");
        tap(main.findViewById(R.id.menu_profile_button));
        tap(main.findViewById(R.id.child_profile_last_read_button));
        // This test uses Host.recreate, while the other recreate test uses the local recreate().
        main = (MainActivity) Host.recreate(main); // the device rotates
        assertNull(dialog("ExtendedBookListDialogFragment"));
    }

    // ---- the app's start and its accounts

    /** The app started after sign-up: MainActivity, with the child selector on top */
    private void start() throws Exception {
        // Pumps after launching so the start-up checks and the child selector have run before the
        // test looks.
        main = Host.launch(MainActivity.class, new Intent());
        Host.pump();
    }

    /** The same for a subscribed account, its first child chosen in the selector */
    private void startWith(String... children) throws Exception {
        paidAccount(children);
        start();
        // Needs at least one name: with none, children[0] throws.
        tap(tile(children[0]));
    }

    /** A signed-up account with the given children, none chosen yet: returns its e-mail */
    private String account(String... children) throws Exception {
        // The backend and the install come first, then the cache and the sign-up, since children
        // are added to the signed-in account.
        Host.backend();
        Host.install();
        mCache = ManabookCache.getCache(mApp, "kidintdb");
        String email = TestApp.signUpAndIn();
        for (String name : children) {
            TestApp.addChild(name);
        }
        // Empty ids leave no child chosen, so the next launch opens the selector.
        Preferences.setCurrentChild(mApp, "", "");
        return email;
    }

    private void paidAccount(String... children) throws Exception {
        account(children);
        // Paid by an endless one-time purchase made now, so it has no expiry.
        pay("mirelio_endless_subscription", System.currentTimeMillis(), "onetime");
    }

    /** A store receipt recorded through the app's payment action */
    private void pay(String product, long purchaseTime, String type) throws Exception {
        // The payment type is stored before the payment action runs.
        Preferences.setPaymentType(mApp, type);
        TestApp.run(MireLioService.class, "payment", "response", receipt(product, purchaseTime), "signature", "signature");
    }

    private static String receipt(String product, long purchaseTime) {
        // A two-field JSON receipt, for example {"productId":"p","purchaseTime":5}.
        return "{\"productId\":\"" + product + "\",\"purchaseTime\":" + purchaseTime + "}";
    }

    /** What the app posts when it runs the service action */
    private static <T> T answer(Class<T> event, String action, Object... extras) throws Exception {
        // The recorder is made before the action and stopped after it, and the last event of the
        // given type recorded in between is returned.
        Recorder recorder = new Recorder();
        TestApp.run(MireLioService.class, action, extras);
        recorder.stop();
        return recorder.last(event);
    }

    @SuppressWarnings("unchecked")
    private static List<Payment> payments() throws Exception {
        return answer(PaymentHistoryEvent.class, "getPaymentHistory").getPayments();
    }

    /** The account's child of that name as the backend has it (synced into the cache); null when none */
    private static User child(String name) throws Exception {
        // Each call syncs the children from the backend, so it sees changes made by the screen and
        // by other logins alike.
        for (User child : answer(LoadChildrenEvent.class, "syncChildren").getChildren()) {
            if (child.getFirstName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /** The activity built again with its saved state, as after the device is turned */
    private void recreate() throws Exception {
        // Reads Robolectric's activity controller from the shadow by reflection, so the activity
        // is rebuilt with its saved state as on rotation.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        main = (MainActivity) controller.recreate().get();
        Host.pump();
    }

    /** Sets the device's network (null: offline): returns the one before */
    private NetworkInfo network(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network in use before is returned so the caller can put it back.
        NetworkInfo before = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return before;
    }

    // ---- the screen

    /** The view of a dialog fragment that shows, found by its tag; null when none shows */
    private View dialog(String tag) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is absent, has no dialog, or whose dialog is hidden counts as not shown.
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            return null;
        }
        // Uses the fragment's own view when it has one, else the dialog window's decor view.
        return fragment.getView() != null ? fragment.getView() : fragment.getDialog().getWindow().getDecorView();
    }

    private View in(String tag, int id) {
        // Fails with a NullPointerException when that dialog is not shown, so call it only where
        // the dialog is expected.
        return dialog(tag).findViewById(id);
    }

    private static String shownDialogs() {
        StringBuilder texts = new StringBuilder();
        // Joins the visible text of every dialog still showing; callers search the result with
        // contains.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.append(Host.visibleText(dialog.getWindow().getDecorView()));
            }
        }
        return texts.toString();
    }

    private static void tap(View view) throws Exception {
        view.performClick();
        Host.pump();
    }

    /** A finger held on the view past the long-press time, then lifted */
    private static void longPress(View view) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The main looper is advanced by one second while the finger is down, longer than the
        // system long-press timeout, so the long-press fires before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Host.pump();
    }

    /** Taps the positive button of the alert dialog shown last */
    private static void confirm() throws Exception {
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
    }

    /** Types on the parent gate's number pad the code it shows in words */
    private void passGate() throws Exception {
        StringBuilder code = new StringBuilder();
        // The shown code is words split on commas, e.g. "three, one" gives "31".
        for (String word : ((TextView) in(GATE, R.id.child_mode_number_text)).getText().toString().split(",")) {
            code.append(DIGITS.indexOf(word.trim()));
        }
        typeCode(dialog(GATE), code.toString());
        Host.pump();
    }

    private void typeCode(View gate, String code) {
        for (char digit : code.toCharArray()) {
            // Each digit's button is found by its resource name, e.g. '7' gives
            // child_mode_7_button.
            gate.findViewById(main.getResources().getIdentifier("child_mode_" + digit + "_button", "id",
                    main.getPackageName())).performClick();
        }
    }

    /** The tile of the child selector that shows the name ("Add" for the add tile) */
    private View tile(String name) {
        // Only tiles currently laid out as children of the list are searched; the tile's
        // background view is returned because that view takes the taps.
        RecyclerView tiles = (RecyclerView) in(ChildSelectorDialog.TAG, R.id.child_profile_selector_recycler);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.profile_selector_name)).getText().toString().equals(name)) {
                return tile.findViewById(R.id.profile_selector_background);
            }
        }
        throw new AssertionError("No tile " + name);
    }

    /** Taps the item at the index of a list of avatars or backgrounds: returns its resource */
    private static String pick(View list, int index) throws Exception {
        // The index counts laid-out rows of the list, and the resource is read before the tap.
        ChildResourceView item = (ChildResourceView) ((RecyclerView) list).getChildAt(index);
        String resource = item.resource.getEnableResId();
        tap(item);
        return resource;
    }

    /** The child's bookshelf and the child's avatar in the menu */
    private void assertShowing(String name) throws Exception {
        User child = child(name);
        // The main content must be a BookshelfFragment whose CHILD_ID argument is this child's id,
        // and the menu button must show the menu version of the child's avatar.
        Fragment shelf = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
        assertTrue(shelf instanceof BookshelfFragment);
        assertEquals(child.getId(), shelf.getArguments().getString("CHILD_ID"));
        ChildProfile profile = (ChildProfile) mCache.get(child.getId(), ChildProfile.class);
        assertImage(R.id.menu_profile_button,
                new ChildProfileAvatar().getCorrectMenuProfilePictureFromMenu(profile.getCurrentAvatarId()));
    }

    private void assertImage(int view, String resource) {
        // With a null type and package, getIdentifier needs a fully qualified name such as
        // "package:drawable/entry", and the result is compared with the resource id the drawable
        // was created from.
        assertEquals(main.getResources().getIdentifier(resource, null, null),
                shadowOf(((ImageView) main.findViewById(view)).getDrawable()).getCreatedFromResId());
    }
}
