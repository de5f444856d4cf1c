/*
 * Builds a static catalog of unlockable profile items (badges, avatars and backgrounds), keyed by
 * sub-type code, and records a child's progress in a local ManabookCache database on background
 * tasks. The singleton's constructor fills the unlockables map once from hard-coded criteria
 * tables and drawable name patterns. Each catalog entry carries the resource names of its on and
 * off drawables, an optional name resource with parameters, and a criteria value. The increase,
 * add and save methods each open the "kidintdb" cache, load the current child's ChildProfile by
 * the id from Preferences, change it, write it back and close the cache in a finally block. Weekly
 * ChildStatistics records are created on first use, and saving questions posts a
 * FinishSaveQuestionEvent when done.
 */
package com.mirelio.application.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.mirelio.application.R;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.FinishSaveQuestionEvent;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildResource;
import com.mirelio.application.models.ChildStatistics;
import com.mirelio.application.models.ChildStats;
import com.mirelio.application.models.SavedQuestion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;

/**
 * Reached through getInstance(); the two static maps below are shared by every caller.
 */
public class ChildResourceData {

    private static final String TAG = ChildResourceData.class.getSimpleName();

    /**
     * Level numbers 1 to 10, used only as the values of exp_level; only LEVEL_1 is visible outside
     * the class.
     */
    public static final int LEVEL_1 = 1;
    private static final int LEVEL_2 = 2;
    private static final int LEVEL_3 = 3;
    private static final int LEVEL_4 = 4;
    private static final int LEVEL_5 = 5;
    private static final int LEVEL_6 = 6;
    private static final int LEVEL_7 = 7;
    private static final int LEVEL_8 = 8;
    private static final int LEVEL_9 = 9;
    private static final int LEVEL_10 = 10;

    /**
     * Sub-type codes shared by the catalog and the counters: each one keys a list in unlockables
     * and is the type handed to ChildProfile.increaseUnlockable. Codes must stay distinct, since a
     * clash would make unlockables.put replace another type's list.
     */
    public static final int LEVEL = 0;
    public static final int ANSWER = 11;

    /**
     * Correct-answer codes per multiple-intelligence kind; visual, math, musical and linguistic
     * each get a ten-tier badge list from loadMIBookBadges.
     */
    public static final int CORRECT_ANSWER_VISUAL = 15;
    public static final int CORRECT_ANSWER_MATH = 13;
    public static final int CORRECT_ANSWER_MUSICAL = 14;
    public static final int CORRECT_ANSWER_LING = 12;
    public static final int CORRECT_ANSWER_KINESTHETIC = 23;
    public static final int CORRECT_ANSWER = 24;
    /**
     * BOOK_READ gets ten tiers, while each action code from RATE_ACTION to FAVORITE_ACTION gets a
     * single badge with criteria 1 in loadOneTimeActionBadges.
     */
    public static final int BOOK_READ = 16;
    public static final int RATE_ACTION = 17;
    public static final int EDIT_PICTURE_ACTION = 18;
    public static final int EDIT_BACKGROUND_ACTION = 19;
    public static final int DOWNLOAD_ACTION = 21;
    public static final int FAVORITE_ACTION = 22;

    /**
     * Criteria for levels 1 to 10 in ascending order; index i belongs to level i + 1.
     * loadLevelBadges gives every entry a level badge and, from the second one on, an avatar and a
     * background. exp_level maps each value back to its level, e.g. 80 to 4.
     */
    public static final int[] LEVEL_CRITERIA_LIST = new int[] {
        1, 10, 33, 80, 156, 270, 428, 640, 911, 1250
    };

    /**
     * Avatars tied to levels 2 to 10: entry i - 1 goes with LEVEL_CRITERIA_LIST[i], so this array
     * holds one entry fewer than the criteria list (9 against 10) and LEVEL_AVATARS_OFF must line
     * up with it index by index.
     */
    private static final int[] LEVEL_AVATARS = new int[] {
            R.drawable.ic_profile_monkey,
            R.drawable.ic_profile_dolphin,
            R.drawable.ic_profile_mouse,
            R.drawable.ic_profile_pig,
            R.drawable.ic_profile_bear,
            R.drawable.ic_profile_squirrel,
            R.drawable.ic_profile_chicken,
            R.drawable.ic_profile_elephant,
            R.drawable.ic_profile_lion
    };

    /**
     * Locked versions of LEVEL_AVATARS, in the same order and of the same length.
     */
    private static final int[] LEVEL_AVATARS_OFF = new int[]{
            R.drawable.ic_profile_monkey_off,
            R.drawable.ic_profile_dolphin_off,
            R.drawable.ic_profile_mouse_off,
            R.drawable.ic_profile_pig_off,
            R.drawable.ic_profile_bear_off,
            R.drawable.ic_profile_squirrel_off,
            R.drawable.ic_profile_chicken_off,
            R.drawable.ic_profile_elephant_off,
            R.drawable.ic_profile_lion_off
    };

    /**
     * Backgrounds tied to levels 2 to 10, indexed like LEVEL_AVATARS; the last two levels point at
     * the same drawable.
     */
    private static final int[] LEVEL_BACKGROUNDS = new int[] {
            R.drawable.profile_bg_7,
            R.drawable.profile_bg_8,
            R.drawable.profile_bg_9,
            R.drawable.profile_bg_10,
            R.drawable.profile_bg_11,
            R.drawable.profile_bg_12,
            R.drawable.profile_bg_13,
            R.drawable.profile_bg_14,
            R.drawable.profile_bg_14
    };

    /**
     * Catalog lists per sub-type code. The map is static but only the constructor fills it, so it
     * stays empty until getInstance() has run once; each loader replaces the list under its key.
     */
    public static Map<Integer, List<ChildResource>> unlockables = new HashMap<>();
    /**
     * Maps each level criteria value to its level number, e.g. 1 to 1 and 1250 to 10. Only the
     * exact threshold values are keys, so a value between thresholds, such as 50, gets null from
     * get().
     */
    public static Map<Integer, Integer> exp_level = new HashMap<>();

    static {
        // Filled when the class loads, unlike unlockables, so exp_level is ready without creating
        // the singleton.
        exp_level.put(LEVEL_CRITERIA_LIST[0], LEVEL_1);
        exp_level.put(LEVEL_CRITERIA_LIST[1], LEVEL_2);
        exp_level.put(LEVEL_CRITERIA_LIST[2], LEVEL_3);
        exp_level.put(LEVEL_CRITERIA_LIST[3], LEVEL_4);
        exp_level.put(LEVEL_CRITERIA_LIST[4], LEVEL_5);
        exp_level.put(LEVEL_CRITERIA_LIST[5], LEVEL_6);
        exp_level.put(LEVEL_CRITERIA_LIST[6], LEVEL_7);
        exp_level.put(LEVEL_CRITERIA_LIST[7], LEVEL_8);
        exp_level.put(LEVEL_CRITERIA_LIST[8], LEVEL_9);
        exp_level.put(LEVEL_CRITERIA_LIST[9], LEVEL_10);
    }

    /**
     * Application resources, used to turn R.drawable and R.string ids into full names of the form
     * package:type/name, the same form that the loaders build by hand from packageName.
     */
    private Resources resources;

    /**
     * Guards against a second instance. While InstanceHolder is creating the singleton, its
     * INSTANCE field is still null, so the check passes; any later direct call sees the set field
     * and throws IllegalStateException.
     */
    public ChildResourceData() {
        if (InstanceHolder.INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
        // App.get() must already be set up, since the resources read here are used at once to
        // build the whole catalog.
        resources = App.get().getResources();
        loadUnlockables();
    }

    /**
     * Holder idiom: the JVM initializes this class, and so builds the singleton, lazily on the
     * first getInstance() call and only once, even across threads.
     */
    private static class InstanceHolder {
        private static final ChildResourceData INSTANCE = new ChildResourceData();
    }

    public static ChildResourceData getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Fills unlockables under twelve keys: LEVEL, BOOK_READ, the four MI answer codes, the five
     * one-time action codes and ANSWER.
     */
    private void loadUnlockables() {

        // Prefixes the hand-built resource names so they match what getResourceName returns for
        // the ids used elsewhere in the catalog.
        String packageName = App.get().getPackageName();

        loadLevelBadges(packageName);

        loadReadBooksBadges(packageName);

        // The %d in each format receives the tier number 1 to 10, so this call names drawables
        // ic_badge_viso1_on through ic_badge_viso10_on and the matching off drawables.
        loadMIBookBadges(CORRECT_ANSWER_VISUAL, packageName, "ic_badge_viso%d_on", "ic_badge_viso%d_off", R.plurals.badge_mi_visualspatial);

        loadMIBookBadges(CORRECT_ANSWER_MATH, packageName, "ic_badge_math%d_on", "ic_badge_math%d_off", R.plurals.badge_mi_mathematical);

        loadMIBookBadges(CORRECT_ANSWER_MUSICAL, packageName, "ic_badge_music%d_on", "ic_badge_music%d_off", R.plurals.badge_mi_musical);

        loadMIBookBadges(CORRECT_ANSWER_LING, packageName, "ic_badge_ling%d_on", "ic_badge_ling%d_off", R.plurals.badge_mi_linguistic);

        loadOneTimeActionBadges();

        loadAnsweredQuestionsBadges(packageName);
    }

    /**
     * Load level badges for correct answers of one multiple intelligence type.
     *
     * @param subType Badge sub-type.
     * @param packageName  This app package name.
     * @param bootstrapFormatOn Drawable name format for the on badge.
     * @param bootstrapFormatOff  Drawable name format for the off badge.
     * @param pluralResId  Plurals res inserted into the badge name.
     *
     */
    private void loadMIBookBadges(int subType, String packageName, String bootstrapFormatOn, String bootstrapFormatOff, int pluralResId){

        // Ten tiers shared by the four MI kinds; loadReadBooksBadges uses the same values.
        int[] criteria = new int[] {
                1, 5, 10, 20, 30, 45, 60, 80, 100, 125
        };

        List<ChildResource> resources = new ArrayList<>();
        // The loop counts from 1 so that i is the tier number for the drawable name and the plural
        // parameter, while criteria[i - 1] is the count; e.g. i = 3 for the math kind gives
        // criteria 10 and drawable ic_badge_math3_on.
        for(int i = 1; i <= criteria.length; i++) {
            // The first parameter is the count itself, and the second is built from pluralResId
            // and the tier number. nameParamsQuantity repeats the count as the quantity for the
            // plurals name resource.
            List<ChildResource.Param> params = new ArrayList<>(2);
            params.add(new ChildResource.Param(criteria[i - 1]));
            params.add(new ChildResource.Param(pluralResId, true, i));
            resources.add(new ChildResource.Builder()
                    .nameResId(packageName + ":plurals/badge_type_mi_answer_format")
                    .nameParamsQuantity(criteria[i - 1])
                    .nameParameters(params)
                    .enableResId(packageName + ":drawable/" + String.format(bootstrapFormatOn, i))
                    .disableResId(packageName + ":drawable/" + String.format(bootstrapFormatOff, i))
                    .resType(ChildResource.ResourceType.BADGE)
                    .subType(subType)
                    .criteria(criteria[i - 1])
                    .build());
        }
        // Replaces any list already stored under this sub-type; loadUnlockables calls this once
        // per kind.
        unlockables.put(subType, resources);
    }

    /**
     * Load level badges for read book.
     *
     * @param packageName  This app package name.
     *
     */
    private void loadReadBooksBadges(String packageName){
        int[] criteria = new int[] {
                1, 5, 10, 20, 30, 45, 60, 80, 100, 125
        };

        List<ChildResource> resources = new ArrayList<>();

        // Zero-based loop: criteria[i] is the count and i + 1 is the drawable number, e.g. i = 0
        // gives 1 book and ic_badge_readbook1_on.
        for(int i = 0; i < criteria.length; i++) {
            List<ChildResource.Param> params = new ArrayList<>(1);
            params.clear();
            params.add(new ChildResource.Param(criteria[i]));
            resources.add(new ChildResource.Builder()
                    .nameResId(packageName + ":plurals/badge_type_read_format")
                    .nameParamsQuantity(criteria[i])
                    .nameParameters(params)
                    .enableResId(packageName + ":drawable/" + String.format("ic_badge_readbook%d_on", (i + 1)))
                    .disableResId(packageName + ":drawable/" + String.format("ic_badge_readbook%d_off", (i + 1)))
                    .resType(ChildResource.ResourceType.BADGE)
                    .subType(BOOK_READ)
                    .criteria(criteria[i])
                    .build());
        }
        unlockables.put(BOOK_READ, resources);
    }

    /**
     * Builds the LEVEL list in a fixed order: 14 avatars and 6 backgrounds that start enabled and
     * carry no criteria, then the level 1 badge, then for levels 2 to 10 a badge, an avatar and a
     * background that share that level's criteria, for 48 entries in all.
     */
    private void loadLevelBadges(String packageName) {

        List<ChildResource> resources = new ArrayList<>();

        // Starting avatars alternate female and male; every female one shares
        // ic_profile_female_off as its locked drawable and every male one shares
        // ic_profile_male_off.
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_female_1))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_female_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_male_1))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_male_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_female_2))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_female_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_male_2))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_male_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_female_3))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_female_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_male_3))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_male_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_female_4))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_female_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_male_4))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_male_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_female_5))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_female_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_male_5))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_male_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_female_6))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_female_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_male_6))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_male_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_female_7))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_female_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.ic_profile_male_7))
                .disableResId(this.resources.getResourceName(R.drawable.ic_profile_male_off))
                .resType(ChildResource.ResourceType.AVATAR)
                .isEnabled(true)
                .build());
        // The six starting backgrounds all use profile_bg_locked as their locked drawable.
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.profile_bg_1))
                .disableResId(this.resources.getResourceName(R.drawable.profile_bg_locked))
                .resType(ChildResource.ResourceType.BACKGROUND)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.profile_bg_2))
                .disableResId(this.resources.getResourceName(R.drawable.profile_bg_locked))
                .resType(ChildResource.ResourceType.BACKGROUND)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.profile_bg_3))
                .disableResId(this.resources.getResourceName(R.drawable.profile_bg_locked))
                .resType(ChildResource.ResourceType.BACKGROUND)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.profile_bg_4))
                .disableResId(this.resources.getResourceName(R.drawable.profile_bg_locked))
                .resType(ChildResource.ResourceType.BACKGROUND)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.profile_bg_5))
                .disableResId(this.resources.getResourceName(R.drawable.profile_bg_locked))
                .resType(ChildResource.ResourceType.BACKGROUND)
                .isEnabled(true)
                .build());
        resources.add(new ChildResource.Builder()
                .enableResId(this.resources.getResourceName(R.drawable.profile_bg_6))
                .disableResId(this.resources.getResourceName(R.drawable.profile_bg_locked))
                .resType(ChildResource.ResourceType.BACKGROUND)
                .isEnabled(true)
                .build());

        // One pass per level: i = 3 yields the level 4 badge at criteria 80, plus avatar
        // LEVEL_AVATARS[2] and background LEVEL_BACKGROUNDS[2] at the same criteria.
        for(int i = 0; i < LEVEL_CRITERIA_LIST.length; i++) {
            List<ChildResource.Param> params = new ArrayList<>(1);
            params.clear();
            // The only name parameter is the level number i + 1, not its criteria.
            params.add(new ChildResource.Param(i + 1));
            // Only the level 1 badge is built with isEnabled true; the other badges, avatars and
            // backgrounds made in this loop do not call isEnabled.
            resources.add(new ChildResource.Builder()
                    .nameResId(packageName + ":string/badge_type_level")
                    .nameParameters(params)
                    .enableResId(packageName + ":drawable/" + String.format("ic_badge_level%d_on", (i + 1)))
                    .disableResId(packageName + ":drawable/" + String.format("ic_badge_level%d_off", (i + 1)))
                    .resType(ChildResource.ResourceType.BADGE)
                    .subType(LEVEL)
                    .criteria(LEVEL_CRITERIA_LIST[i])
                    .isEnabled(i == 0)
                    .build());
            // Level 1 has no avatar or background of its own, which is why the arrays are read at
            // i - 1 and hold nine entries.
            if (i > 0)
            {
                resources.add(new ChildResource.Builder()
                        .enableResId(this.resources.getResourceName(LEVEL_AVATARS[i - 1]))
                        .disableResId(this.resources.getResourceName(LEVEL_AVATARS_OFF[i - 1]))
                        .resType(ChildResource.ResourceType.AVATAR)
                        .subType(LEVEL)
                        .criteria(LEVEL_CRITERIA_LIST[i])
                        .build());
                resources.add(new ChildResource.Builder()
                        .enableResId(this.resources.getResourceName(LEVEL_BACKGROUNDS[i - 1]))
                        .disableResId(this.resources.getResourceName(R.drawable.profile_bg_locked))
                        .resType(ChildResource.ResourceType.BACKGROUND)
                        .subType(LEVEL)
                        .criteria(LEVEL_CRITERIA_LIST[i])
                        .build());
            }
        }

        unlockables.put(LEVEL, resources);
    }

    /**
     * Load level badges for answered questions.
     *
     * @param packageName  This app package name.
     *
     */
    private void loadAnsweredQuestionsBadges(String packageName){
        // Fourteen tiers from 1 to 490, so drawables ic_badge_answered1 to ic_badge_answered14 are
        // named, in on and off forms.
        int[] criteria = new int[] {
                1, 10, 20, 40, 60, 90, 120, 160, 200, 250, 300, 360, 420, 490
        };

        List<ChildResource> resources = new ArrayList<>();

        // For example, i = 9 gives 250 answers and ic_badge_answered10_on.
        for(int i = 0; i < criteria.length; i++) {
            List<ChildResource.Param> params = new ArrayList<>(1);
            params.add(new ChildResource.Param(criteria[i]));
            resources.add(new ChildResource.Builder()
                    .nameResId(packageName + ":plurals/badge_type_answer_format")
                    .nameParamsQuantity(criteria[i])
                    .nameParameters(params)
                    .enableResId(packageName + ":drawable/" + String.format("ic_badge_answered%d_on", (i + 1)))
                    .disableResId(packageName + ":drawable/" + String.format("ic_badge_answered%d_off", (i + 1)))
                    .resType(ChildResource.ResourceType.BADGE)
                    .subType(ANSWER)
                    .criteria(criteria[i])
                    .build());
        }
        unlockables.put(ANSWER, resources);
    }

    /**
     * Load badges for one-time actions.
     */
    private void loadOneTimeActionBadges(){
        List<ChildResource> resources;

        // A new one-element list is made for each action so that no two keys share a list object.
        resources = new ArrayList<>(1);

        // The name and drawables come from getResourceName, so they already hold the package
        // prefix; the criteria is 1 for every action badge.
        resources.add(new ChildResource.Builder()
                .nameResId(this.resources.getResourceName(R.string.badge_type_download_first))
                .enableResId(this.resources.getResourceName(R.drawable.ic_badge_first_download_on))
                .disableResId(this.resources.getResourceName(R.drawable.ic_badge_first_download_off))
                .resType(ChildResource.ResourceType.BADGE)
                .subType(DOWNLOAD_ACTION)
                .criteria(1)
                .build());
        unlockables.put(DOWNLOAD_ACTION, resources);

        resources = new ArrayList<>(1);

        resources.add(new ChildResource.Builder()
                .nameResId(this.resources.getResourceName(R.string.badge_type_rate_first))
                .enableResId(this.resources.getResourceName(R.drawable.ic_badge_first_ranked_on))
                .disableResId(this.resources.getResourceName(R.drawable.ic_badge_first_ranked_off))
                .resType(ChildResource.ResourceType.BADGE)
                .subType(RATE_ACTION)
                .criteria(1)
                .build());
        unlockables.put(RATE_ACTION, resources);

        resources = new ArrayList<>(1);

        resources.add(new ChildResource.Builder()
                .nameResId(this.resources.getResourceName(R.string.badge_type_change_picture_first))
                .enableResId(this.resources.getResourceName(R.drawable.ic_badge_edit_pic_on))
                .disableResId(this.resources.getResourceName(R.drawable.ic_badge_edit_pic_off))
                .resType(ChildResource.ResourceType.BADGE)
                .subType(EDIT_PICTURE_ACTION)
                .criteria(1)
                .build());
        unlockables.put(EDIT_PICTURE_ACTION, resources);

        resources = new ArrayList<>(1);

        resources.add(new ChildResource.Builder()
                .nameResId(this.resources.getResourceName(R.string.badge_type_change_background_first))
                .enableResId(this.resources.getResourceName(R.drawable.ic_badge_edit_bg_on))
                .disableResId(this.resources.getResourceName(R.drawable.ic_badge_edit_bg_off))
                .resType(ChildResource.ResourceType.BADGE)
                .subType(EDIT_BACKGROUND_ACTION)
                .criteria(1)
                .build());
        unlockables.put(EDIT_BACKGROUND_ACTION, resources);

        resources = new ArrayList<>(1);

        resources.add(new ChildResource.Builder()
                .nameResId(this.resources.getResourceName(R.string.badge_type_favorite_first))
                .enableResId(this.resources.getResourceName(R.drawable.ic_badge_favorite_on))
                .disableResId(this.resources.getResourceName(R.drawable.ic_badge_favorite_off))
                .resType(ChildResource.ResourceType.BADGE)
                .subType(FAVORITE_ACTION)
                .criteria(1)
                .build());
        unlockables.put(FAVORITE_ACTION, resources);
    }

    /**
     * Shortcut for an amount of 1. It schedules a task that in turn schedules the two-argument
     * version, so the profile change runs on a second background task and is not finished when
     * this returns.
     */
    public void increaseUnlockable(final int type) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                increaseUnlockable(type, 1);
            }
        });
    }

    /**
     * Load, change and store of the current child's profile on AsyncTask's default executor. The
     * cache is opened for each call and closed in finally even after a ManabookException, which is
     * only logged, so callers get no sign of failure. The type should be one of the sub-type
     * codes; it and amount are passed straight to ChildProfile.increaseUnlockable.
     */
    public void increaseUnlockable(final int type, final int amount) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "increaseUnlockable, type: " + type + ", amount: " + amount);
                ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
                try {
                    ChildProfile profile = cache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);
                    profile.increaseUnlockable(type, amount);
                    // The change exists only on the loaded object until this update writes it
                    // back.
                    cache.update(profile);
                } catch (ManabookException e) {
                    Log.e(TAG, e.toString());
                } finally {
                    ManabookCache.closeCache(cache);
                }
            }
        });
    }

    /**
     * Counts one answer of the given intelligence type, with its correct flag, in this week's
     * ChildStatistics of the current child, creating both weekly records on first use.
     */
    public void increaseAnswer(final MIUtils.MIType type, Context context, final boolean correct){
        AsyncTask.execute( new Runnable () {
            @Override
            public void run() {
                ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
                try {
                    ChildStatistics statistics = null;
                    // dates[0] is the day before this week's Monday and dates[1] is seven days
                    // earlier; see getDates.
                    Date[] dates = getDates();
                    ChildProfile profile = cache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);
                    List<String> statsList = profile.getChildStatisticsIds();
                    // An empty id list means first use: create both weekly records, store their
                    // ids on the profile and save the profile, so later calls take the else
                    // branch. The ids written here must be the keys the records are stored under,
                    // because the else branch loads "thisweek-" + id.
                    if (statsList.size() == 0){
                        statistics = new ChildStatistics("thisweek", profile.getId(), dates[0]);
                        ChildStatistics lastWeekStat = new ChildStatistics("lastweek", profile.getId(), dates[1]);
                        statsList.add("lastweek-" + profile.getId());
                        statsList.add("thisweek-" + profile.getId());
                        cache.insert(lastWeekStat);
                        cache.insert(statistics);
                        profile.setChildStatisticsIds(statsList);
                        cache.update(profile);
                    }
                    else{
                        // Loaded by key rather than from statsList, so the this-week record must
                        // already exist in the cache.
                        statistics = cache.get("thisweek-" + profile.getId(), ChildStatistics.class);
                    }
                    Log.e("increaseAnswer", "Entre y es antes de guardar");
                    // Runs for both branches; on first use the update right after the insert
                    // stores the new record's first count.
                    statistics.increaseAnswer(type, correct);
                    cache.update(statistics);
                } catch (ManabookException e) {
                    Log.e(TAG, "Exception while increaseAnswer", e);
                } finally {
                    ManabookCache.closeCache(cache);
                }
            }
        });

    }

    /**
     * Counts one finished activity in the profile's ChildStats for today. When getStatFromDate
     * finds none, a new one is built and inserted; the incremented stat is then put back through
     * upsertStat and the profile is saved.
     */
    public void increaseDoneActivity(Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");

                try {
                    ChildProfile profile = cache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);
                    ChildStats stat = profile.getStatFromDate(new Date());
                    if (stat == null)
                    {
                        // This id is read through the passed context, while the profile was loaded
                        // through App.get(); both read the current child id from Preferences.
                        stat = new ChildStats(Preferences.getCurrentChildId(context), new Date());
                        cache.insert(stat);
                    }
                    stat.increaseDoneActivity();
                    profile.upsertStat(stat);
                    cache.update(profile);

                } catch (ManabookException e) {
                    Log.e(TAG, "Exception while increaseDoneActivity", e);
                } finally {
                    ManabookCache.closeCache(cache);
                }
            }
        });
    }

    /**
     * Same first-use setup of the weekly records as increaseAnswer, but it adds time to this
     * week's read time. Only the this-week record is changed afterwards; the last-week record is
     * only created here.
     */
    public void increaseReadTime(Context context, long time){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
                try {
                    ChildStatistics statistics = null;
                    Date[] dates = getDates();
                    ChildProfile profile = cache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);
                    List<String> statsList = profile.getChildStatisticsIds();
                    if (statsList.size() == 0){
                        statistics = new ChildStatistics("thisweek", profile.getId(), dates[0]);
                        ChildStatistics lastWeekStat = new ChildStatistics("lastweek", profile.getId(), dates[1]);
                        statsList.add("lastweek-" + profile.getId());
                        statsList.add("thisweek-" + profile.getId());
                        cache.insert(lastWeekStat);
                        cache.insert(statistics);
                        profile.setChildStatisticsIds(statsList);
                        cache.update(profile);
                    }
                    else{
                        statistics = cache.get("thisweek-" + profile.getId(), ChildStatistics.class);
                    }
                    statistics.increaseReadTime(time);
                    cache.update(statistics);
                } catch (ManabookException e) {
                    Log.e(TAG, "Exception while increaseAnswer", e);
                } finally {
                    ManabookCache.closeCache(cache);
                }
            }
        });
    }

    /**
     * Records one question id with its flag on the current child's profile and touches no
     * counters, unlike saveQuestion.
     */
    public void addAnswerToProfile(final String questionId, final boolean answered){
        AsyncTask.execute( new Runnable () {
            @Override
            public void run() {
                ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
                try {
                    ChildProfile profile = cache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);
                    profile.addAnsweredQuestion(questionId, answered);
                    cache.update(profile);
                } catch (ManabookException e) {
                    Log.e(TAG, "Exception while addAnswerToProfile", e);
                } finally {
                    ManabookCache.closeCache(cache);
                }
            }
        });

    }

    /**
     * Applies a batch of answered questions to the profile in memory and writes it with a single
     * upsert, so a ManabookException before that write saves none of them. The
     * FinishSaveQuestionEvent is posted from finally, which means after success, after failure and
     * for an empty list, always from the background thread.
     */
    public void saveQuestions(final ArrayList<SavedQuestion> savedQuestion, Context context){
        AsyncTask.execute( new Runnable () {
            @Override
            public void run() {
                ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
                try {
                    ChildProfile profile = cache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);
                    // For each question, e.g. a correct one worth 5 points: the answer type goes
                    // up by 1, the medal type by 1 and the level type by 5, then its id and result
                    // are added.
                    for (int i = 0; i < savedQuestion.size(); i++){
                        profile.increaseUnlockable(savedQuestion.get(i).getAnswerType(), 1);
                        if (savedQuestion.get(i).getCorrect()){
                            profile.increaseUnlockable(savedQuestion.get(i).getAnswerMedalType(), 1);
                        }
                        profile.increaseUnlockable(savedQuestion.get(i).getLevelType(), savedQuestion.get(i).getExpPoints());
                        profile.addAnsweredQuestion(savedQuestion.get(i).getId(), savedQuestion.get(i).getCorrect());
                    }
                    // One write for the whole batch, made as an upsert rather than an update.
                    cache.upsert(profile);
                } catch (ManabookException e) {
                    Log.e(TAG, "Exception while saveQuestions", e);
                } finally {
                    ManabookCache.closeCache(cache);
                    // Posted after the cache is closed and with no success flag, so listeners
                    // cannot tell a failed save from a finished one.
                    EventBus.getInstance().post(new FinishSaveQuestionEvent());
                }
            }
        });
    }

    /**
     * Single-question form of saveQuestions, with the same counter steps, one upsert and the event
     * posted in every case.
     */
    public void saveQuestion(final SavedQuestion savedQuestion, Context context)
    {
        AsyncTask.execute( new Runnable () {
            @Override
            public void run() {
                ManabookCache cache = ManabookCache.getCache(App.get(), "kidintdb");
                try {
                    ChildProfile profile = cache.get(Preferences.getCurrentChildId(App.get()), ChildProfile.class);
                    profile.increaseUnlockable(savedQuestion.getAnswerType(), 1);
                    // The medal counter only moves for correct answers; the answer-type and level
                    // counters move either way.
                    if (savedQuestion.getCorrect()){
                        profile.increaseUnlockable(savedQuestion.getAnswerMedalType(), 1);
                    }
                    profile.increaseUnlockable(savedQuestion.getLevelType(), savedQuestion.getExpPoints());
                    profile.addAnsweredQuestion(savedQuestion.getId(), savedQuestion.getCorrect());
                    cache.upsert(profile);
                }
                catch (ManabookException e) {
                    Log.e(TAG, "Exception while saving a question: " + e);
                } finally {
                    ManabookCache.closeCache(cache);
                    EventBus.getInstance().post(new FinishSaveQuestionEvent());
                }
            }
        });
    }

    /**
     * Week anchors taken from the current time: set(DAY_OF_WEEK, MONDAY) moves to the Monday of
     * the Calendar's current week, which depends on the locale's first day of the week. With that
     * Monday as day M, result[0] is M - 1, result[1] is M - 8 and result[2] is M + 7, each keeping
     * the current clock time.
     */
    private Date[] getDates()
    {
        Date[] result = new Date[3];
        Calendar cal= Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Each step is relative to the running value, so the order matters: -1, then -7, then +15.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        result[0] = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, -7);
        result[1] = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, 15);
        result[2] = cal.getTime();

        return result;
    }

}
