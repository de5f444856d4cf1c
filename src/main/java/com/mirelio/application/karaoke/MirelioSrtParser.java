/*
 * Turns SRT subtitle text from a stream into a Phrase whose Words each hold one cue's text with
 * its start and end times in milliseconds. Each outer pass reads one block in up to three inner
 * steps, reading one more line after each step. A timing line stores the times, and the next
 * non-blank line becomes the word's text. A new Word starts after every block, and any exception
 * stops parsing but keeps the words collected so far.
 */
package com.mirelio.application.karaoke;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MirelioSrtParser {

    private static final String TIME_STRING = "-->";
    /**
     * Because it is static, its value is shared across calls. A timing line sets it, and it is
     * cleared once the text line is taken or the block ends.
     */
    private static boolean isNextLineASub = false;
    /**
     * Parses SRT content from an input stream into a {@link Phrase} whose words carry their start and end times
     */
    public static Phrase createPhraseObjectFrom(InputStream is) {
        Phrase phraseObject = new Phrase();
        ArrayList<Word> subtitles = new ArrayList<Word>();

        try {
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(inputStreamReader);
            String line;
            Word currentWord = new Word();

            // Matches blank or whitespace-only lines
            Pattern emptyCheckPattern = Pattern.compile("^\\s*$");

            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Collapses runs of spaces so the words in a line are separated by exactly one
                // space.
                line = line.replaceAll(" +", " ");
                Matcher emptyCheckMatcher = emptyCheckPattern.matcher(line);

                // Trace of the block "1", "00:00:01,000 --> 00:00:01,500", "Hi", "". Step 0 sees
                // the index line and reads the timing line. Step 1 stores 1000 and 1500 and reads
                // "Hi". Step 2 sets the value, adds the word and reads the blank separator.
                for (int i = 0; i < 3; i++) {
                    if (line.contains(TIME_STRING)) {
                        isNextLineASub = true;
                        long startTime = parse(line.split(TIME_STRING)[0]);
                        long endTime = parse(line.split(TIME_STRING)[1]);

                        currentWord.setStartTime(startTime);
                        currentWord.setEndTime(endTime);

                    } else if (isNextLineASub) {

                        if (!emptyCheckMatcher.find()) {
                            isNextLineASub = false;
                            currentWord.setValue(line);
                        } else {
                            i--;
                        }
                        subtitles.add(currentWord);
                    }
                    // At end of stream readLine returns null and trim throws; the catch below
                    // absorbs this and parsing ends.
                    line= br.readLine();
                    line = line.trim();
                    line = line.replaceAll(" +"," ");
                    emptyCheckMatcher = emptyCheckPattern.matcher(line);

                }

                currentWord = new Word();
                isNextLineASub = false;
            }
        } catch (Exception e) {
        }

        phraseObject.setWords(subtitles);
        return phraseObject;
    }

    /**
     * Converts hh:mm:ss,mmm to milliseconds, so "00:01:02,500" gives 60000 + 2000 + 500 = 62500.
     * Text in any other shape throws, which ends the caller's parse.
     */
    private static long parse(String time) {
        return (Long.parseLong(time.split(":")[0].trim())) * 60 * 60 * 1000 +
                (Long.parseLong(time.split(":")[1].trim())) * 60 * 1000 +
                (Long.parseLong(time.split(":")[2].split(",")[0].trim())) * 1000 +
                ((Long.parseLong(time.split(":")[2].split(",")[1].trim())));
    }
}
