/*
 * Checks that the SRT parser turns each numbered cue into a timed word, with its start and end in
 * milliseconds, joins the words into one phrase, and splits that phrase into lines by a given
 * size.
 */
package com.mirelio.application.karaoke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MirelioSrtParserTest {

    /**
     * Four cues, one word each, each cue starting where the one before ends; the last cue ends at
     * 00:01:02,003, which is 60000 + 2000 + 3 = 62003 ms.
     */
    private static final String SRT = "1\n00:00:00,000 --> 00:00:00,500\nThe\n\n"
            + "2\n00:00:00,500 --> 00:00:01,250\nlittle\n\n"
            + "3\n00:00:01,250 --> 00:00:02,000\nfox\n\n"
            + "4\n00:00:02,000 --> 00:01:02,003\nruns\n";

    private static Phrase parse(String srt) {
        return MirelioSrtParser.createPhraseObjectFrom(new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void eachCueBecomesATimedWord() {
        Phrase phrase = parse(SRT);

        assertEquals(4, phrase.getWords().size());
        Word little = phrase.getWords().get(1);
        assertEquals("little", little.getValue());
        assertEquals(500, little.getStartTime());
        assertEquals(1250, little.getEndTime());
        assertEquals(62003, phrase.getWords().get(3).getEndTime());
        assertEquals("The little fox runs", phrase.getPhrase());
    }

    @Test
    public void phraseIsSplitIntoLinesThatFitTheScreen() {
        Phrase phrase = parse(SRT);

        assertEquals(Arrays.asList("The little fox runs"), phrase.getSizePhrase(40));
        // At 40 the 19-character phrase stays whole, while at 12 it breaks before "fox".
        assertEquals(Arrays.asList("The little", "fox runs"), phrase.getSizePhrase(12));
    }
}
