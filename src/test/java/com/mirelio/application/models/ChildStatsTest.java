/*
 * Checks how ChildStats counts answers and how ChildProfile keeps one stat per day, under
 * Robolectric. The first test feeds four answers through MIUtils' category lookup into
 * increaseAnswer, then reads back the per-type totals and the per-answerer totals. The second
 * stores two days on one profile and reads one of them back by its date.
 */
package com.mirelio.application.models;

import com.mirelio.application.utils.MIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ChildStatsTest {

    @Test
    public void answersAreCountedByMiType() {
        ChildStats stats = new ChildStats("5", new Date());

        // The assertions below show what the two flags mean. The second argument marks an answer
        // by the child (three of the four calls), and the third marks a correct one. "age_tier_1"
        // next to "mi_mathematical" still counts as math.
        stats.increaseAnswer(MIUtils.getMiIntelligenceFromCategory(Arrays.asList("age_tier_1", "mi_mathematical")), true, true);
        stats.increaseAnswer(MIUtils.getMiIntelligenceFromCategory(Arrays.asList("mi_mathematical")), true, false);
        stats.increaseAnswer(MIUtils.getMiIntelligenceFromCategory(Arrays.asList("mi_spatial")), false, true);
        stats.increaseAnswer(MIUtils.getMiIntelligenceFromCategory(Arrays.asList("mi_kinesthetic")), true, true);

        // Math has two shown answers, and only the first call is correct. The spatial call adds
        // one shown and one correct visual answer.
        assertEquals(2, stats.getShownMathQuestions());
        assertEquals(1, stats.getCorrectMathQuestions());
        assertEquals(1, stats.getShownVisoQuestions());
        assertEquals(1, stats.getCorrectVisoQuestions());
        assertEquals(0, stats.getShownLingQuestions());
        // kinesthetic answers count for who answered but for no MI type
        assertEquals(3, stats.getTotalShownQuestions());
        assertEquals(2, stats.getTotalCorrectQuestions());
        assertEquals(3, stats.getShownQuestionsChild());
        assertEquals(1, stats.getShownQuestionsParent());
    }

    @Test
    public void aProfileKeepsTheStatsOfEachDay() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set changes only the date fields, so each Date keeps the current time of day.
        calendar.set(2024, Calendar.JANUARY, 11);
        Date january = calendar.getTime();
        calendar.set(2024, Calendar.NOVEMBER, 1);
        Date november = calendar.getTime();
        ChildStats januaryStats = new ChildStats("5", january);
        ChildProfile profile = new ChildProfile();

        profile.upsertStat(januaryStats);
        profile.upsertStat(new ChildStats("5", november));

        // November is a different day, so it adds a second entry rather than replacing January's,
        // which comes back as the very same instance.
        assertSame(januaryStats, profile.getStatFromDate(january));
    }
}
