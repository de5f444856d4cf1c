/*
 * Holds a phrase's Words and derives display text from them. getPhrase joins the word values with
 * single spaces. getSizePhrase splits that same text at word boundaries into lines shorter than a
 * given character count. KaraokeThread steps through those lines, counting each word's length plus
 * one space.
 */
package com.mirelio.application.karaoke;

import java.util.ArrayList;

/**
 * This model is used for karaoke
 */
public class Phrase{

    //Fields
    public ArrayList<Word> words;

    public ArrayList<Word> getWords() {
        return words;
    }

    public void setWords(ArrayList<Word> words) {
        this.words = words;
    }

    /**
     * This will join one array list of words and make a one phrase at a time
     */
    public String getPhrase() {
        String phrase = "";

        // An empty word list gives an empty string, and a null list throws.
        if (words.size() > 0){
            phrase = words.get(0).getValue();
            if (words.size() >= 1) {
                for (int i = 1; i < words.size(); i++) {
                    phrase += " " + words.get(i).getValue();
                }
            }
        }
        return phrase;
    }

    /**
     * This will set the phrases to a size that fits the screen
     */
    public ArrayList<String> getSizePhrase(int screenWidth) {
        ArrayList<String> phraseList = new ArrayList<>();
        int phraseLength = getPhrase().length();
        int endPos = 0;
        int lineWidth = 0;

        // A phrase shorter than the limit is returned as a single line.
        if (phraseLength < screenWidth){
            phraseList.add(this.getPhrase());
        }else{
            String newPhrase = "";
            for (int i=0; i < words.size(); i++){
                if (endPos > phraseLength){
                    break;
                }

                // Words with a null value are skipped.
                if (words.get(i).getValue() != null){
                    // Greedy wrap: lineWidth counts each word plus one space, and a word joins the
                    // line only while the total stays below screenWidth. With limit 10 and the
                    // words "hello", "big", "world", "hello" brings the width to 6. "big" would
                    // make 10, so "hello" is emitted as a line. "world" would again make 10, so
                    // "big" is emitted. "world" then goes out as the last word.
                    if (words.get(i).getValue().length() + lineWidth + 1 < screenWidth){
                        lineWidth += words.get(i).getValue().length() + 1;

                        if (newPhrase.equals("")){
                            newPhrase = words.get(i).getValue();
                        }else{
                            newPhrase +=  " " + words.get(i).getValue();
                        }
                    }else{
                        // The word starts the next line
                        if (!newPhrase.equals("")){
                            // A word wider than the limit still becomes a line of its own.
                            phraseList.add(newPhrase);
                        }
                        newPhrase = words.get(i).getValue();
                        lineWidth = words.get(i).getValue().length() + 1;
                    }
                }

                endPos = newPhrase.length();
                // The last word flushes the pending line, so no words are dropped.
                if (endPos >= phraseLength || i == words.size() - 1){
                    phraseList.add(newPhrase);
                    newPhrase = "";
                    endPos = 0;
                    lineWidth = 0;
                }
            }
        }
        return phraseList;
    }
}
