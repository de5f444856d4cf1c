package com.mirelio.application.utils;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.mirelio.application.R;

import java.util.List;

/**
 * Multiple intelligences (MI): the intelligence a question trains, read from its categories,
 * and how each one is shown in the statistics.
 */
public class MIUtils {

    private static final String TAG = MIUtils.class.getSimpleName();

    public enum MIType {
        MI_MATH("mi_mathematical"),
        MI_LINGUISTIC("mi_linguistic"),
        MI_MUSICAL("mi_musical"),
        MI_VISUAL("mi_spatial"),
        MI_KINESTHETIC("mi_kinesthetic"),
        // A question with no MI category
        MI_NONE(null);

        private final String mCategory;

        MIType(String category) {
            mCategory = category;
        }
    }

    // Items of the reading and question summary of the statistics
    private static final int SUMMARY_BOOKS_OPENED = 0;
    private static final int SUMMARY_BOOKS_COMPLETED = 1;
    private static final int SUMMARY_READING_TIME = 2;
    private static final int SUMMARY_CORRECT = 3;
    private static final int SUMMARY_INCORRECT = 4;
    private static final int SUMMARY_SKIPPED = 5;

    private MIUtils() {}

    /**
     * The intelligence of the first MI category in the list, or MI_NONE.
     */
    public static MIType getMiIntelligenceFromCategory(List<String> categories) {
        if (categories == null) {
            return MIType.MI_NONE;
        }
        for (String category : categories) {
            for (MIType type : MIType.values()) {
                if (type.mCategory != null && type.mCategory.equals(category)) {
                    return type;
                }
            }
        }
        return MIType.MI_NONE;
    }

    @StringRes
    public static int getNameFromMi(MIType type) {
        switch (type) {
            case MI_MATH:
                return R.string.mi_name_math;
            case MI_LINGUISTIC:
                return R.string.mi_name_linguistic;
            case MI_MUSICAL:
                return R.string.mi_name_musical;
            case MI_VISUAL:
                return R.string.mi_name_visual;
            case MI_KINESTHETIC:
                return R.string.mi_name_kinesthetic;
            default:
                return R.string.mi_name_none;
        }
    }

    /**
     * The colour of an intelligence, the same the statistics use for its progress.
     */
    @ColorRes
    public static int getColorResFromMI(MIType type) {
        switch (type) {
            case MI_MATH:
                return R.color.int_8;
            case MI_LINGUISTIC:
                return R.color.int_1;
            case MI_MUSICAL:
                return R.color.int_6;
            case MI_VISUAL:
                return R.color.int_7;
            case MI_KINESTHETIC:
                return R.color.mi_kinesthetic;
            default:
                return android.R.color.darker_gray;
        }
    }

    /**
     * The icon of an intelligence: its animal. 0 (no icon) for those without one.
     */
    @DrawableRes
    public static int getCircleResFromMi(MIType type) {
        switch (type) {
            case MI_MATH:
                return R.drawable.bookplayer_lastpage_questions_question_view_mathematical_animal;
            case MI_LINGUISTIC:
                return R.drawable.bookplayer_lastpage_questions_question_view_linguistic_animal;
            case MI_MUSICAL:
                return R.drawable.bookplayer_lastpage_questions_question_view_musical_animal;
            case MI_VISUAL:
                return R.drawable.bookplayer_lastpage_questions_question_view_visuospatial_animal;
            default:
                return 0;
        }
    }

    /**
     * The title of an item of the reading and question summary.
     *
     * @param type 0 books opened, 1 books completed, 2 reading time, 3 correct, 4 incorrect, 5 skipped
     */
    @StringRes
    public static int getStatsQuestionAndReadingSummary(int type) {
        switch (type) {
            case SUMMARY_BOOKS_OPENED:
                return R.string.stats_summary_books_opened;
            case SUMMARY_BOOKS_COMPLETED:
                return R.string.stats_summary_books_completed;
            case SUMMARY_READING_TIME:
                return R.string.stats_summary_reading_time;
            case SUMMARY_CORRECT:
                return R.string.stats_summary_correct;
            case SUMMARY_INCORRECT:
                return R.string.stats_summary_incorrect;
            case SUMMARY_SKIPPED:
                return R.string.stats_summary_skipped;
            default:
                throw new IllegalArgumentException(TAG + ": unknown summary item " + type);
        }
    }

    /**
     * The coloured marker of an item of the reading and question summary.
     *
     * @param type 0 books opened, 1 books completed, 2 reading time, 3 correct, 4 incorrect, 5 skipped
     */
    @DrawableRes
    public static int getCircleStatsQuestionAndReadingSummary(int type) {
        switch (type) {
            case SUMMARY_BOOKS_OPENED:
                return R.drawable.rounded_bg_blue;
            case SUMMARY_BOOKS_COMPLETED:
                return R.drawable.rounded_bg_purple;
            case SUMMARY_READING_TIME:
                return R.drawable.rounded_bg_orange;
            case SUMMARY_CORRECT:
                return R.drawable.rounded_bg_green;
            case SUMMARY_INCORRECT:
                return R.drawable.rounded_bg_red;
            case SUMMARY_SKIPPED:
                return R.drawable.rounded_bg_yellow;
            default:
                throw new IllegalArgumentException(TAG + ": unknown summary item " + type);
        }
    }
}
