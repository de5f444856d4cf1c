/*
 * Stand-in for fi.harism.curl.CurlPage, the page of the OpenGL page-curl widget (no registry
 * serves it, and OpenGL cannot run on a JVM host). It only holds the bitmaps a PageProvider sets
 * for the front and back of a page; CurlView draws the front one.
 */
package fi.harism.curl;

import android.graphics.Bitmap;

public class CurlPage {
    /** Side flags for setTexture; they can be added together for both sides. */
    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    private Bitmap mTextureFront;
    private Bitmap mTextureBack;

    public synchronized void setTexture(Bitmap texture, int side) {
        if ((side & SIDE_FRONT) != 0) {
            mTextureFront = texture;
        }
        if ((side & SIDE_BACK) != 0) {
            mTextureBack = texture;
        }
    }

    synchronized Bitmap getTexture(int side) {
        return side == SIDE_BACK ? mTextureBack : mTextureFront;
    }
}
