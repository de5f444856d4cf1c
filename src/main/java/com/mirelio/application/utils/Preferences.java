/*
 * Stores and reads the app's persistent user, child, account and UI settings in one private
 * SharedPreferences file named by NAME, through static setter and getter pairs that each open that
 * file by name. Each getter supplies its own default for a missing key, so a fresh install reads
 * as parent mode, first login, volume 50, all language and age filters on, karaoke filter off, and
 * a payment expiry one day in the past. Most writes use apply, which updates the in-memory copy at
 * once and saves to disk in the background; removeFirstHelpShown and clearPreferences use commit,
 * which saves before returning. Category lists are flattened into indexed keys plus a size key,
 * and permission flags build their keys from the permission string itself.
 */
package com.mirelio.application.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class is used to access useful user info.
 *
 */
public class Preferences {

    // This string is what identifies our particular set of app prefs in the phones file system
    private static final String NAME = "MIRELIO_APP_PREFS";

    // Attributes
    private static final String ATTRIBUTE_BOOK_COUNT = "read_book_count";

    /**
     * The class holds only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private Preferences(){}

    /**
     * Returns the current child id
     */
    public static String getCurrentChildId(Context context) {
        // Returns null if no child id was ever saved, but an empty string after clearCurrentChild,
        // so callers checking for "no current child" need to handle both values.
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getString("childId", null);
    }


    /**
     * Sets the current child.
     *
     * @param context
     * @param childId
     * @param childName
     */
    public static void setCurrentChild(Context context, String childId, String childName) {
        // Id and name go through one editor, so the single apply stores them together and a reader
        // never sees a new id with the old name.
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putString("childId", childId);
        editor.putString("childName", childName);
        editor.apply();
    }
    
    /**
	 * Clear the current child. This can be useful to move to Parent mode.
	 * 
	 * @param context
	 */
    public static void clearCurrentChild(Context context) {
		// Writes empty strings instead of removing the keys; getCurrentChildId therefore returns
		// "" rather than its null default afterwards. The child_mode flag is left untouched.
		setCurrentChild(context, "", "");
	}

    /**
     * Sets the current child id
     *
     */
    public static void setCurrentChildId(Context context, String childId) {
        // Writes only childId and leaves the stored childName as it was, so after this call the
        // name may belong to a different child than the id.
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("childId", childId);
        editor.apply();
    }

    /**
     * Sets a mode for showing a different UI. Persistent.
     *
     * @param context
     * @param isChildMode
     */
    public static void setChildMode(Context context, boolean isChildMode) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .edit();
        // Stored under "child_mode", the same key isChildMode and isParentMode read.
        editor.putBoolean("child_mode", isChildMode);
        editor.apply();
    }

    /**
     * Returns true if the isChildMode is true.
     *
     * @param context
     * @return
     */
    public static boolean isChildMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Defaults to false, so a device where setChildMode was never called is treated as being
        // in parent mode.
        return prefs.getBoolean("child_mode", false);
    }

    /**
     * Returns true if the user isn't in child mode. This method should be used to not unneccesarily
     * duplicate code.
     *
     * @param context
     * @return
     */
    public static boolean isParentMode(Context context) {
        // Pure negation of isChildMode, so it shares its default: with nothing saved this returns
        // true.
        return !isChildMode(context);
    }

  	/**
  	 * Sets the volume in an arbitrary name.
  	 * 
  	 * @param context
  	 * @param name name to set
  	 * @param volume
  	 */
    private static void setVolume(Context context, String name, float volume) {
    	// A null context makes the call a silent no-op instead of throwing, unlike most setters
    	// here, which would fail on context.getSharedPreferences.
    	if(context == null) {
    		return;
    	}
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The value is stored exactly as given; no range such as 0 to 100 is enforced here, so
        // clamping is up to the caller.
        editor.putFloat(name, volume);
        editor.apply();
    }

    /**
     * Returns the volume set in an arbirary name. By default it returns 50.
     * 
     * @param context
     * @param name
     * @return volume
     */
	private static float getVolume(Context context, String name) {
		// A null context and a missing key both yield 50, so callers cannot tell "never set" from
		// "no context" by the result.
		if (context == null) {
			return 50;
		}
		SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return prefs.getFloat(name, 50);
	}


    /**
     * Returns the bgm volume or 50 by default.
     *
     * @param context
     * @return
     */
    public static float getBgmVolume(Context context) {
        // Reads the "bgmVolume" key, which is separate from "voiceVolume", so background music and
        // voice levels are kept independently.
        return getVolume(context, "bgmVolume");
    }

    public static void setBgmVolume(Context context, float volume) {
         // Goes through setVolume, so a null context is ignored rather than throwing.
         setVolume(context, "bgmVolume", volume);
    }

    public static float getVoiceVolume(Context context) {
        // Same default of 50 as the background volume, taken from getVolume.
        return getVolume(context, "voiceVolume");
    }

    public static void setVoiceVolume(Context context, float volume) {
        setVolume(context, "voiceVolume", volume);
    }

    /**
     * Save all relevant fields to the user's account to SharePreference; the password is not kept
     *
     * @param context
     * @param firstName
     * @param username
     * @param password
     * @param userId
     * @param token
     * @param email
     */
    public static void createAccount(Context context, String firstName, String username, String password,
                                     String userId, String token, String email) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("first_name", firstName);
        editor.putString("username", username);
        // The password argument is never written; any previously stored "password" entry is
        // deleted instead, so after this call getPassword returns null.
        editor.remove("password");
        editor.putString("auth_token", token);
        editor.putString("user_id", userId);
        editor.putString("user_email", email);
        // Clearing first_login here is what makes isFirstLogin return false from now on; nothing
        // else in this class writes that key.
        editor.putBoolean("first_login", false);
        editor.apply();
    }

    public static boolean isFirstLogin(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the user counts as logging in for the first time until
        // createAccount has run or after clearPreferences wipes the flag.
        return prefs.getBoolean("first_login", true);
    }
    
    public static boolean isFirstHelpShown(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Defaults to false when the key is absent, which is also the state removeFirstHelpShown
        // leaves behind.
        return prefs.getBoolean("first_help", false);
    }
    
    public static void removeFirstHelpShown(Context context) {
        // Removes the key rather than storing false; the result is the same for isFirstHelpShown
        // because its default is false. This chain uses commit, so the removal is on disk before
        // the method returns, and its boolean result is discarded.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit()
            .remove("first_help")
            .commit();
    }

    public static boolean justLaunchedTheApp(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the just-launched state only reads true after
        // setLaunchedApp(context, true).
        return prefs.getBoolean("just_launched_app", false);
    }

    public static boolean hasShownTrialDialog(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // False until setHasShownTrialDialog stores true.
        return prefs.getBoolean("shown_trial_dialog", false);
    }

    public static void setHasShownTrialDialog(Context context, boolean shownTrialDialog) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shown_trial_dialog", shownTrialDialog);
        editor.apply();
    }

    public static void setLaunchedApp(Context context, boolean justLaunched) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Stores the caller's value as given; resetting to false is done by calling this again
        // with false.
        editor.putBoolean("just_launched_app", justLaunched);
        editor.apply();
    }

    public static void setAuthToken(Context context, String authToken) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Overwrites the token stored by createAccount under the same "auth_token" key.
        editor.putString("auth_token", authToken);
        editor.apply();
    }

    public static String getUserEmail(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Null when no email was stored by createAccount or setUserEmail.
        return prefs.getString("user_email", null);
    }

    public static void setUserEmail(Context context, String email) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user_email", email);
        edit.apply();
    }

    public static String getUsername(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Only createAccount writes "username"; null before it runs.
        return prefs.getString("username", null);
    }

    public static String getFirstName(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Shared with setUserFirstName and createAccount, which both write "first_name".
        return prefs.getString("first_name", null);
    }

    public static void setUserFirstName(Context context, String fisrtName) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("first_name", fisrtName);
        edit.apply();
    }

    public static String getUserId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Null until createAccount stores a user id.
        return prefs.getString("user_id", null);
    }

    public static String getPassword(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // createAccount removes this key and no method here writes it, so this returns null after
        // createAccount.
        return prefs.getString("password", null);
    }

    public static String getAuthToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Null until a token is stored by createAccount or setAuthToken.
        return prefs.getString("auth_token", null);
    }

    public static void saveLanguage(Context context, String language) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Saved under "app_language"; getLanguage falls back to the device locale when this is
        // empty.
        editor.putString("app_language", language);
        editor.apply();
    }

    public static String getLanguage(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // The default is an empty string so the next check can treat "never saved" and "saved as
        // empty" alike.
        String language = prefs.getString("app_language", "");
        // TextUtils.isEmpty is true for both null and "", e.g. nothing saved on a device with a
        // Japanese locale gives "ja", while a saved "es" is returned as is.
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }

        return  language;
    }

    public static void clearPreferences(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Removes every key in the file, including volumes, filters, categories, permission flags
        // and the child and account data, and uses commit so the wipe is on disk before returning.
        prefs.edit().clear().commit();

    }

    public static void setFilterShowSpanish(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_spanish", flag);
        editor.apply();
    }

    public static boolean getFilterShowSpanish(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Language filters default to true, so with nothing saved Spanish, Portuguese and English
        // content all pass.
        return prefs.getBoolean("filter_spanish", true);
    }

    public static void setFilterShowPortuguese(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_portuguese", flag);
        editor.apply();
    }

    public static boolean getFilterShowPortuguese(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("filter_portuguese", true);
    }

    public static void setFilterShowEnglish(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_english", flag);
        editor.apply();
    }

    public static boolean getFilterShowEnglish(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("filter_english", true);
    }

    public static void setFilterKaraoke(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_karaoke", flag);
        editor.apply();
    }

    public static boolean getFilterKaraoke(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Unlike the language and age filters, the karaoke filter defaults to false.
        return prefs.getBoolean("filter_karaoke", false);
    }

    public static void setFilterAge1(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_age1", flag);
        editor.apply();
    }

    public static boolean getFilterAge1(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Each age filter (1, 3, 5, 8) has its own key and all default to true.
        return prefs.getBoolean("filter_age1", true);
    }

    public static void setFilterAge3(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_age3", flag);
        editor.apply();
    }

    public static boolean getFilterAge3(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("filter_age3", true);
    }

    public static void setFilterAge5(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_age5", flag);
        editor.apply();
    }

    public static boolean getFilterAge5(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("filter_age5", true);
    }

    public static void setFilterAge8(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("filter_age8", flag);
        editor.apply();
    }

    public static boolean getFilterAge8(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean("filter_age8", true);
    }

    public static void setBookshelfBlink(Context context, boolean flag) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes "bookshelf_blink"; no method in this class reads that key back.
        editor.putBoolean("bookshelf_blink", flag);
        editor.apply();
    }

    public static void setDatabaseUpdateFlag(Context context, boolean isUpdated) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_database_updated", isUpdated);
        editor.apply();
    }

    public static boolean getDatabaseUpdateFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // False until setDatabaseUpdateFlag(context, true) has been stored.
        return prefs.getBoolean("is_database_updated", false);
    }

    public static void saveAccountState(Context context, boolean hasActivePayment){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Uses the upper-case key "HAS_ACTIVE_PAYMENT"; getAccountState must read the same exact
        // spelling.
        edit.putBoolean("HAS_ACTIVE_PAYMENT", hasActivePayment);
        edit.apply();
    }

    public static boolean getAccountState(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Defaults to false, so an account with no stored state is treated as having no active
        // payment.
        return prefs.getBoolean("HAS_ACTIVE_PAYMENT", false);
    }

    //current child age
    public static int getCurrentChildAge(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Returns 0 when no age was saved, so 0 doubles as "unknown age".
        return prefs.getInt("current_child_age", 0);
    }

    public static void setCurrentChildAge(Context context, int age) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("current_child_age", age);
        edit.apply();
    }

    //current child gender
    public static String getCurrentChildGender(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Empty String is the default when no gender has been saved yet.
        return prefs.getString("current_child_gender", "");
    }

    public static void setCurrentChildGender(Context context, String gender) {
        final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("current_child_gender", gender);
        edit.apply();
    }
    //get payment type
    public static String getPaymentType(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Defaults to "subscription" when no payment type has been saved.
        return prefs.getString("payment_type", "subscription");
    }

    public static void setPaymentType(Context context, String paymentType){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("payment_type", paymentType);
        edit.apply();
    }

    public static int getUserMaxChildren(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        // Defaults to 5 when the limit was never stored.
        return prefs.getInt("user_max_children", 5);
    }

    public static void setUserMaxChildren(Context context, int maxChildren) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("user_max_children", maxChildren);
        edit.apply();
    }

    public static void setPaymentExpirationDate(Context context, Date expirationDate){
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Stored as milliseconds since the epoch from Date.getTime; a null expirationDate throws a
        // NullPointerException here.
        edit.putLong("payment_expiration_date", expirationDate.getTime());
        edit.apply();
    }

    public static Date getPaymentExpirationDate(Context context) {
        // Builds the fallback value: the current moment moved back one calendar day, with Calendar
        // handling month and year boundaries.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // With nothing stored the result is yesterday at the current time of day, so an account
        // without a saved expiry compares as already expired. Despite the variable name, the value
        // is in milliseconds, not seconds.
        long unixTimeStamp = prefs.getLong("payment_expiration_date", cal.getTime().getTime());

        return new Date(unixTimeStamp);
    }

    public static int getReadBookCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Uses the shared ATTRIBUTE_BOOK_COUNT key with a default of 0.
        return prefs.getInt(ATTRIBUTE_BOOK_COUNT, 0);
    }

    public static void setReadBookCount(Context context, int bookCount) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(ATTRIBUTE_BOOK_COUNT, bookCount);
        editor.apply();
    }

    public static void setContentGroupAccess(Context context, boolean isAccess) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("user_acces_content_group", isAccess);
        editor.apply();
    }

    public static boolean getContentGroupAccess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Setter and getter both use the exact key "user_acces_content_group"; the default is
        // false.
        return prefs.getBoolean("user_acces_content_group", false);
    }

    public static void setGCMToken(Context context, String gcmKey) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        editor.putString("gcm_token", gcmKey);
        editor.apply();
    }

    public static String getGCMToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Null until setGCMToken stores a token.
        return prefs.getString("gcm_token", null);
    }

    public static void setDownloadingBook(Context context, boolean istate) {
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_downloading_a_book", istate);
        editor.apply();
    }

    public static boolean getDownloadingBook(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Kept in the preferences file rather than memory, so a stored true remains until
        // setDownloadingBook(context, false) or clearPreferences.
        return prefs.getBoolean("is_downloading_a_book", false);
    }

    public static void saveLocalCategories(Context context, ArrayList<String> categories_ids, ArrayList<String> categories_names, ArrayList<String> categories_foreign_keys) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The size comes from categories_ids alone; the name and foreign-key lists must have at
        // least as many entries, or the loop throws IndexOutOfBoundsException before apply runs.
        editor.putInt("categories_array_size", categories_ids.size());
        for(int i = 0; i < categories_ids.size(); i++) {
            // Flattens three parallel lists into indexed keys: for three ids, keys category_id_0
            // to category_id_2 are written along with the matching name and foreign-id keys.
            // Entries at higher indexes from an earlier, longer save are not removed, but the
            // getters ignore them because they stop at the new size.
            editor.putString("category_id_" + i, categories_ids.get(i));
            editor.putString("category_name_" + i, categories_names.get(i));
            editor.putString("category_foreign_id_" + i, categories_foreign_keys.get(i));
        }

        editor.apply();
    }

    public static ArrayList<String> getLocalCategoriesIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Reads the count written by saveLocalCategories; 0 when nothing was saved, giving an
        // empty list.
        int size = prefs.getInt("categories_array_size", 0);
        ArrayList<String> categories = new ArrayList<>();

        for(int i = 0; i < size; i++) {
            // A missing indexed key yields the literal string "NULL", not null, so the list always
            // has exactly size elements.
            categories.add(prefs.getString("category_id_" + i, "NULL"));
        }

        return categories;
    }

    public static ArrayList<String> getLocalCategoriesNames(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int size = prefs.getInt("categories_array_size", 0);
        ArrayList<String> categories = new ArrayList<>();

        for(int i = 0; i < size; i++) {
            // Same size key and index order as getLocalCategoriesIds, so element i here is the
            // name for id i.
            categories.add(prefs.getString("category_name_" + i, "NULL"));
        }

        return categories;
    }

    public static ArrayList<String> getLocalCategoriesForeignIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        int size = prefs.getInt("categories_array_size", 0);
        ArrayList<String> categories = new ArrayList<>();

        for(int i = 0; i < size; i++) {
            // Index i lines up with the id and name lists read by the other two getters.
            categories.add(prefs.getString("category_foreign_id_" + i, "NULL"));
        }

        return categories;
    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        // The raw permission string is used as the key, so it sits in the same file as every other
        // key here.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission){
        // Defaults to true, so a permission never recorded counts as being asked for the first
        // time.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    public static void setRecordPermission(Context context, String permission, boolean isAllowed){
        // The key is "granted-" followed by the permission, e.g.
        // "granted-android.permission.RECORD_AUDIO", which keeps it apart from the first-time flag
        // for the same permission.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean("granted-"+permission, isAllowed).apply();
    }

    public static boolean getRecordPermission(Context context, String permission){
        // Defaults to false, so a permission with no recorded result is treated as not granted.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean("granted-"+permission, false);
    }

}
