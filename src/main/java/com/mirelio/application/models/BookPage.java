/*
 * Holds one book page's book id, page number and text, fixed at construction and never
 * null-checked. Its voice and art URI accessors return null for any arguments.
 */
package com.mirelio.application.models;

import android.content.Context;
import android.net.Uri;

/**
 * Class representing the informations of one page of a book.
 */
public class BookPage {
    //---[ Fields ]---//
    private final String mText;
    private final long mBookId;
    private final int mPageNum;

    //---[ Constructors ]---//
    public BookPage(long bookId, int pageNum, String text){
        mText = text;
        mBookId = bookId;
        mPageNum = pageNum;
    }

    //---[ Methods ]---//
    public long getBookId() {
        return mBookId;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public String getText() {
        return mText;
    }

    /**
     * Returns null whatever the context, locale and id, like the three art accessors below, so
     * callers must handle a null Uri.
     */
    public Uri getVoiceUri(Context context, String locale, long id){
        return null;
    }

    //---[ Accessors ]---//
    public Uri getZeroArtUri (String locale){
        return null;
    }

    public Uri getBackArtUri (String locale){
        return null;
    }

    public Uri getFrontArtUri (String locale){
        return null;
    }


}
