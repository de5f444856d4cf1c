/*
 * Stand-in for fi.harism.curl.CurlView, an OpenGL page-curl widget that no registry serves and
 * that cannot render on a JVM host. This plain View keeps the current page index, asks its
 * PageProvider to fill a CurlPage for that index (updateZeroPage for index 0, updatePage for the
 * others) whenever the index, the view size or the provider changes, and draws the page's front
 * bitmap scaled to the view. There is no curl animation: a page change is immediate.
 *
 * Index changes (setCurrentIndex, setCurrentIndexWithoutCurl, or a swipe when the view is
 * enabled) may be requested from any thread; the index itself changes at once, while the page
 * rendering and the listener callbacks run on the main thread. For a change:
 * - a curl (setCurrentIndex or a swipe) first calls OnStartChangingPageListener
 *   .onStartChangeingPage(from, to), whose return value is ignored;
 * - then the page is rendered and OnIndexChangeListener.onIndexChange(to) is called;
 * - a request to go past the last page calls OnIndexChangeListener.onLastPageReached(index).
 *   Unless setAllowLastPageCurl(true), the index then stays on the last page; with it, the last
 *   page can be turned away once, to index == page count (an empty page).
 * Setting the index it already has calls no listener.
 *
 * Touch (only while isEnabled()): a drag whose horizontal distance between ACTION_DOWN and
 * ACTION_UP is larger than the touch slop and than its vertical distance turns the page: to the
 * left goes to the next page, to the right to the previous one (nothing before page 0).
 *
 * onPause() defers page rendering until onResume(), as the GL view stops drawing while paused;
 * index changes and listener callbacks still happen.
 */
package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class CurlView extends View {
    private static final String TAG = "CurlView";

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    /** Supplies the pages: their count, and the bitmaps of one page at a given size. */
    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);

        /** Fill the first page (index 0). */
        void updateZeroPage(CurlPage page, int width, int height);
    }

    public interface OnIndexChangeListener {
        void onIndexChange(int index);

        void onLastPageReached(int index);
    }

    public interface OnStartChangingPageListener {
        boolean onStartChangeingPage(int page, int probableNextPage);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mDrawRect = new Rect();
    private final int mTouchSlop;

    private volatile PageProvider mPageProvider;
    private volatile OnIndexChangeListener mOnIndexChangeListener;
    private volatile OnStartChangingPageListener mOnStartChangingPageListener;
    private volatile int mViewMode = SHOW_ONE_PAGE;
    private volatile boolean mAllowLastPageCurl = true;
    private volatile boolean mRenderLeftPage = true;
    private int mCurrentIndex;

    // Main thread only
    private CurlPage mPage;
    private boolean mPaused;
    private boolean mRenderPending;
    private boolean mTracking;
    private float mDownX;
    private float mDownY;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                renderPage();
            }
        });
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        mOnIndexChangeListener = listener;
    }

    public void setOnStartChangingPageListener(OnStartChangingPageListener listener) {
        mOnStartChangingPageListener = listener;
    }

    /** SHOW_ONE_PAGE or SHOW_TWO_PAGES; the view always shows one page, the provider reads the mode. */
    public void setViewMode(int viewMode) {
        if (viewMode != SHOW_ONE_PAGE && viewMode != SHOW_TWO_PAGES) {
            throw new IllegalArgumentException("Unknown view mode " + viewMode);
        }
        mViewMode = viewMode;
    }

    public int getViewMode() {
        return mViewMode;
    }

    public void setAllowLastPageCurl(boolean allowLastPageCurl) {
        mAllowLastPageCurl = allowLastPageCurl;
    }

    /** Kept for the API: the left page only shows during a curl, which this view does not draw. */
    public void setRenderLeftPage(boolean renderLeftPage) {
        mRenderLeftPage = renderLeftPage;
    }

    public synchronized int getCurrentIndex() {
        return mCurrentIndex;
    }

    /** True when the current page is the last one (or past it, or there are no pages). */
    public boolean isLastPage() {
        return getCurrentIndex() >= getPageCount() - 1;
    }

    /** Turn to the given page, as a curl. */
    public void setCurrentIndex(int index) {
        changeIndex(index, true);
    }

    /** Jump to the given page without a curl. */
    public void setCurrentIndexWithoutCurl(int index) {
        changeIndex(index, false);
    }

    public void onPause() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mPaused = true;
            }
        });
    }

    public void onResume() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mPaused = false;
                if (mRenderPending) {
                    renderPage();
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderPage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap texture = mPage == null ? null : mPage.getTexture(CurlPage.SIDE_FRONT);
        if (texture == null || texture.isRecycled()) {
            return;
        }
        mDrawRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(texture, null, mDrawRect, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!mTracking) {
                    return false;
                }
                mTracking = false;
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    int index = getCurrentIndex();
                    if (dx < 0) {
                        changeIndex(index + 1, true);
                    } else if (index > 0) {
                        changeIndex(index - 1, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                return true;
            default:
                return mTracking;
        }
    }

    private int getPageCount() {
        PageProvider provider = mPageProvider;
        return provider == null ? 0 : provider.getPageCount();
    }

    private void changeIndex(int requested, final boolean curl) {
        int count = getPageCount();
        final int from;
        final int to;
        synchronized (this) {
            from = mCurrentIndex;
            int maxIndex = Math.max(0, mAllowLastPageCurl ? count : count - 1);
            to = Math.min(Math.max(0, requested), maxIndex);
            mCurrentIndex = to;
        }
        final boolean changed = to != from;
        final boolean pastLastPage = count > 0 && requested > count - 1;
        if (!changed && !pastLastPage) {
            return;
        }
        Log.d(TAG, "page " + from + " -> " + to + (curl ? " (curl)" : "") + (pastLastPage ? ", past the last page" : ""));

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (changed) {
                    OnStartChangingPageListener startListener = mOnStartChangingPageListener;
                    if (curl && startListener != null) {
                        startListener.onStartChangeingPage(from, to);
                    }
                    renderPage();
                }
                OnIndexChangeListener listener = mOnIndexChangeListener;
                if (listener != null) {
                    if (changed) {
                        listener.onIndexChange(to);
                    }
                    if (pastLastPage) {
                        listener.onLastPageReached(to);
                    }
                }
            }
        });
    }

    // Main thread only
    private void renderPage() {
        PageProvider provider = mPageProvider;
        int width = getWidth();
        int height = getHeight();
        if (mPaused || provider == null || width <= 0 || height <= 0) {
            mRenderPending = true;
            return;
        }
        mRenderPending = false;

        int index = getCurrentIndex();
        CurlPage page = new CurlPage();
        if (index < provider.getPageCount()) {
            if (index == 0) {
                provider.updateZeroPage(page, width, height);
            } else {
                provider.updatePage(page, width, height, index);
            }
        }
        mPage = page;
        invalidate();
    }

    private void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mMainHandler.post(task);
        }
    }
}
