/*
 * Downloads one resource of a model into the ManabookCache: first an optional preview image, then
 * the main attachment, each skipped when the cache already holds content matching the server's
 * current ETag. Each download sends a HEAD request through retrieveChecksum and asks the cache
 * whether that checksum is already stored. Only on a mismatch does it send a GET whose body is
 * streamed into the cache. The attachment body passes through ProgressInputStream, which pushes
 * progress to the resource and callback on every read, while getProgress lets another thread poll
 * the byte count through the volatile mStream field. Attachment outcomes also move the resource
 * through the DOWNLOADING, DOWNLOADED and FAILED statuses.
 */
package jp.co.prirevia.manabook.api.cache;

import android.text.TextUtils;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Resource;
import jp.co.prirevia.manabook.api.util.Constants;
import jp.co.prirevia.manabook.api.util.UrlRewriter;

/**
 * DownloadTask downloads the preview and the attachment of a resource
 * and implements progress tracking.
 */
public class DownloadTask implements Callable<Object> {

    private final ManabookModel mModel;
    private final Resource mResource;
    private final URL mUrl;
    private final URL mPreviewUrl;
    private final ManabookCache mCache;
    private final DownloadCallback mCallback;
    private final UrlRewriter mRewriter;
    private final String mToken;
    private final int mTimeout;
    /**
     * Set only while the attachment body is being streamed and cleared once it is closed; volatile
     * so getProgress on another thread sees either the current stream or null.
     */
    private volatile ProgressInputStream mStream = null;

    /** Private constructor, used by the Builder. */
    private DownloadTask(ManabookModel model, Resource resource, ManabookCache cache, UrlRewriter rewriter,
                         DownloadCallback callback, String token, int timeout) {

        // Model, resource, cache and rewriter are required and timeout must be at least 1;
        // callback and token may be null. Both URLs are read from the resource once, here, so
        // later changes to the resource's URLs do not affect this task.
        if (model == null) {
            throw new NullPointerException("document object is not set");
        }
        if (resource == null) {
            throw new NullPointerException("resource is not set");
        }
        if (cache == null) {
            throw new NullPointerException("cache is not set");
        }
        if (rewriter == null) {
            throw new NullPointerException("rewriter cannot be set null");
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("invalid timeout argument " + timeout);
        }

        mModel = model;
        mResource = resource;
        mUrl = resource.getUrl();
        mPreviewUrl = resource.getPreviewUrl();
        mCache = cache;
        mRewriter = rewriter;
        mCallback = callback;
        mToken = token;
        mTimeout = timeout;
    }

    /**
     * Preview first, then attachment: an exception from the preview stops call() before the
     * attachment is tried, and the preview path reports failure only by throwing, without touching
     * the callback or the resource status.
     */
    @Override
    public Object call() throws DownloadException {

        // Download Preview Image
        downloadPreview(mPreviewUrl);

        // Download
        downloadAttachment(mUrl);

        return null;
    }

    private void downloadPreview(URL previewUrl) throws DownloadException {
        String urlStr;

        // A resource without a preview URL simply skips this step.
        if (null == previewUrl) {
            return;
        }

        // Apply any URL rewriting policies
        urlStr = mRewriter.rewrite(previewUrl.toString());

        // Get the remote checksum of the image or icon
        String checksum;
        try {
            // The ETag from a HEAD request serves as the checksum; if the cache already holds that
            // checksum, an unchanged remote preview costs only the HEAD request.
            checksum = retrieveChecksum(urlStr);
        } catch (IOException e) {
            // Did not get checksum of preview content
            throw new DownloadException("DownloadTask for preview " + (mPreviewUrl.toString()) + " failed to retrieve checksum", e);
        }

        // Verify if the e-book icon is already present in the local storage
        boolean exists = mCache.checkPreviewChecksum(mModel,mResource,checksum);
        if (exists) {
            return;
        }

        // Create connection object
        OkHttpClient connection = new OkHttpClient();
        // The timeout is in seconds and applies separately to connecting and to reading; with the
        // default of 300, each may take up to five minutes.
        int timeout = mTimeout;
        connection.setReadTimeout(timeout, TimeUnit.SECONDS);
        connection.setConnectTimeout(timeout, TimeUnit.SECONDS);
        Request.Builder builder = new Request.Builder();

        // Configure connection
        builder.url(urlStr);
        builder.get();

        /*
         * Always fetch from the network, bypassing the HTTP cache
         */
        builder.cacheControl(CacheControl.FORCE_NETWORK);

        /*
         * Add device ID and device type as headers
         */
        builder.addHeader("X-Device-Id", Constants.getDeviceId(mCache.getContext()));
        builder.addHeader("X-Device-Type", "X-Device-Type");

        /*
         * Disable connection re-use.
         */
        builder.addHeader("Connection", "close");

        /*
         * Add authentication header
         */
        if (!TextUtils.isEmpty(mToken)) {
            // The auth header is sent only when a token is set; a null or empty token sends none.
            builder.addHeader("X-Auth-Token", mToken);
        }

        /*
         * Get input stream
         */
        Call call = connection.newCall(builder.build());
        InputStream stream = null;
        try {
            Response response = call.execute();
            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (200 != response.code()) {
                throw new DownloadException("DownloadTask for preview " + (mPreviewUrl.toString()) + " failed with response: " + (response.code()));
            } else {
                stream = response.body().byteStream();
            }

            // Store preview
            mCache.setPreview(mModel, mResource, checksum, stream);

        } catch (IOException | ManabookException e) {
            // Throw new DownloadException
            throw new DownloadException("DownloadTask for preview " + (mPreviewUrl.toString()) + " failed with exception", e);

        } finally {
            // Clean up input stream any remaining socket connection
            if (stream != null) {
                synchronized (stream) {
                    try {
                        stream.close();
                    } catch (IOException e1) {
                    } finally {
                        stream = null;
                    }
                }
            }
        }
    }

    /** Download remote document */
    private void downloadAttachment(URL url) throws DownloadException {
        String urlStr;

        // Apply any URL rewriting policies
        urlStr = mRewriter.rewrite(url.toString());

        // Get the remote checksum of the etext
        String checksum;
        try {

            // Unlike the preview path, a checksum failure here marks the resource FAILED and
            // notifies the callback before rethrowing.
            checksum = retrieveChecksum(urlStr);
        } catch (IOException e) {
            // Did not get checksum of etext
            DownloadException e1 = new DownloadException("DownloadTask for preview " + mUrl.toString() + " failed to retrieve checksum", e);
            mResource.setStatus(ManabookModel.Status.FAILED);
            if (mCallback != null) {
                mCallback.failure(mModel, mResource, e1);
            }
            throw e1;
        }

        // Verify if the e-book is already downloaded
        //returns true if resource has correct checksum in the cache file.
        boolean exists = mCache.checkResourceChecksum(mModel, mResource, checksum);

        // In case book attachment exists, then exit
        if (exists) {
            // A matching stored checksum counts as already downloaded: the status becomes
            // DOWNLOADED, but no success callback fires.
            mResource.setStatus(ManabookModel.Status.DOWNLOADED);
            return;
        }

        /*
         * Prepare connection
         */
        // Create connection object
        OkHttpClient connection = new OkHttpClient();
        int timeout = mTimeout;
        connection.setReadTimeout(timeout, TimeUnit.SECONDS);
        connection.setConnectTimeout(timeout, TimeUnit.SECONDS);
        Request.Builder builder = new Request.Builder();

        /*
         * Always fetch from the network, bypassing the HTTP cache
         */
        builder.cacheControl(CacheControl.FORCE_NETWORK);

        // Configure connection
        builder.url(urlStr);
        builder.get();

        /*
         * Add device ID and device type as headers
         */
        builder.addHeader("X-Device-Id",Constants.getDeviceId(mCache.getContext()));
        builder.addHeader("X-Device-Type","X-Device-Type");

        /*
         * Disable connection re-use.
         */
        builder.addHeader("Connection", "close");

        /*
         * Add authentication header
         */
        if (!TextUtils.isEmpty(mToken)) {
            builder.addHeader("X-Auth-Token", mToken);
        }

        /*
         * Get input stream
         */
        Call call = connection.newCall(builder.build());

        try {
            // Update Status
            mResource.setStatus(ManabookModel.Status.DOWNLOADING);
            // Execute call
            Response response = call.execute();
            if (200 != response.code()) {
                // Throw new DownloadException
                DownloadException e = new DownloadException("DownloadTask for " + mUrl.toString() + " failed with response: " + response.code());
                mResource.setStatus(ManabookModel.Status.FAILED);
                if (mCallback != null) {
                    mCallback.failure(mModel, mResource, e);
                }
                throw e;
            } else {
                // Publishes the wrapping stream in mStream before the cache reads it, so
                // getProgress can follow the bytes as setAttachment consumes them; each read also
                // pushes progress to the resource and callback.
                mStream = new ProgressInputStream(response.body().byteStream());

                // Store attachment
                mCache.setAttachment(mModel, mResource, checksum, mStream);

                // Update and inform status
                mResource.setStatus(ManabookModel.Status.DOWNLOADED);
                if (mCallback != null) {
                    mCallback.success(mModel, mResource);
                }
            }

        } catch (IOException e1) {
            // Throw new DownloadException
            DownloadException e2 = new DownloadException("DownloadTask for " + mUrl.toString() + " failed with exception", e1);
            mResource.setStatus(ManabookModel.Status.FAILED);
            if (mCallback != null) {
                mCallback.failure(mModel, mResource, e2);
            }
            throw e2;

        } catch (ManabookNotFoundException e) {
            // Throw new DownloadException
            DownloadException e2 = new DownloadException("DownloadTask for " + mUrl.toString() + " failed with exception", e);
            mResource.setStatus(ManabookModel.Status.FAILED);
            if (mCallback != null) {
                mCallback.failure(mModel, mResource, e2);
            }
            throw e2;

        } catch (ManabookException e) {
            // Throw new DownloadException
            DownloadException e2 = new DownloadException("DownloadTask for " + mUrl.toString() + " failed with exception", e);
            mResource.setStatus(ManabookModel.Status.FAILED);
            if (mCallback != null) {
                mCallback.failure(mModel, mResource, e2);
            }
            throw e2;
        } finally {
            // Clean up input stream any remaining socket connection
            if (mStream != null) {
                // Locking the stream keeps close() from running during a synchronized read or a
                // getProgress call; once mStream is cleared, getProgress falls back to 0.
                synchronized (mStream) {
                    try {
                        mStream.close();
                        mStream = null;
                    } catch (IOException e3) {
                    }
                }
            }
        }
    }

    /** Return Etag checksum of document at specified url */
    private String retrieveChecksum(String urlStr) throws IOException {
        // A null URL fails at once with NullPointerException instead of reaching the request
        // builder.
        if (urlStr == null) {
            throw new NullPointerException();
        }
        // Create connection object
        OkHttpClient connection = new OkHttpClient();
        int timeout = mTimeout;
        connection.setReadTimeout(timeout, TimeUnit.SECONDS);
        connection.setConnectTimeout(timeout, TimeUnit.SECONDS);
        Request.Builder builder = new Request.Builder();

        /*
         * Always fetch from the network, bypassing the HTTP cache
         */
        builder.cacheControl(CacheControl.FORCE_NETWORK);

        // Configure connection
        builder.url(urlStr);

        /*
         * Send head request to check for etag
         */
        builder.head();

        /*
         * Add device ID and device type as headers
         */
        builder.addHeader("X-Device-Id",Constants.getDeviceId(mCache.getContext()));
        builder.addHeader("X-Device-Type","X-Device-Type");

        /*
         * Disable connection re-use.
         */
        builder.addHeader("Connection", "close");

        /*
         * Add authentication header
         */
        if (!TextUtils.isEmpty(mToken)) {
            builder.addHeader("X-Auth-Token", mToken);
        }

        /*
         * Execute the HEAD request
         */
        Response response = connection.newCall(builder.build()).execute();
        // Only 200 counts; a 304 or 404, for example, makes the calling download fail.
        if (200 != response.code()) {
            throw new IOException("Got response " + response.code());
        }

        /*
         * Get etag and remove optional double quotes surrounding it.
         */
        String eTag = response.header("ETag");
        if (eTag == null) {
            throw new IOException("Missing ETag in response");
        }

        // Removes every double quote, not only the surrounding ones: a quoted value a1b2 becomes
        // a1b2, and a weak tag W/ followed by a quoted a1b2 becomes W/a1b2.
        return eTag.replace("\"", "");
    }

    /** Return current download progress as a value wrapped between 0 and file size*/
    public long getProgress() {
        // Reads the volatile field once into a local, so a concurrent clear to null between the
        // check and the lock cannot cause a NullPointerException.
        ProgressInputStream stream = mStream;
        if (stream == null) {
            // No data has been read yet.
            return 0;
        }

        // Returns the raw byte count read so far; taking the stream's lock waits for any read in
        // progress, because the stream's synchronized methods hold the same monitor.
        synchronized (stream) {
            return stream.getProgress();
        }
    }

    /**
     * Defaults match DownloadQuestionsTask.Builder: a 300-second timeout and UrlRewriter.NULL;
     * model, resource and cache must be set before build(), which leaves validation to the
     * constructor.
     */
    public static class Builder {
        public static final int DEFAULT_TIMEOUT = 300;

        private DownloadCallback mBuilderCallback = null;
        private ManabookCache mBuilderCache = null;
        private UrlRewriter mBuilderRewriter = UrlRewriter.NULL;
        private Resource mBuilderResource = null;
        private String mBuilderToken = null;
        private ManabookModel mBuilderModel = null;
        private int mBuilderTimeout = DEFAULT_TIMEOUT;

        public Builder model(ManabookModel model) {
            mBuilderModel = model;
            return this;
        }

        public Builder token(String token) {
            mBuilderToken = token;
            return this;
        }

        public Builder resource(Resource resource) {
            mBuilderResource = resource;
            return this;
        }

        public Builder cache(ManabookCache cache) {
            mBuilderCache = cache;
            return this;
        }

        public Builder callback(DownloadCallback callback) {
            mBuilderCallback = callback;
            return this;
        }

        public Builder timeout(int timeout) {
            mBuilderTimeout = timeout;
            return this;
        }

        public Builder rewriter(UrlRewriter rewriter) {
            mBuilderRewriter = rewriter;
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(mBuilderModel, mBuilderResource, mBuilderCache, mBuilderRewriter, mBuilderCallback, mBuilderToken, mBuilderTimeout);
        }
    }

    /**
     * InputStream wrapper which tracks progress as the number of bytes consumed.
     */
    private class ProgressInputStream extends FilterInputStream {

        /**
         * pos counts bytes consumed or skipped from the wrapped stream and is the value
         * getProgress reports.
         */
        private long pos = 0;
        private long mark = 0;

        public ProgressInputStream(InputStream in) {
            super(in);
        }

        public long getProgress() {
            return pos;
        }

        @Override
        public synchronized int read() throws IOException {
            int read = super.read();
            // End of stream (-1) is not counted as a byte.
            if (read != -1) {
                pos = pos+1;
                broadcastProgress();
            }
            return read;
        }

        @Override
        public synchronized int read(byte[] buffer) throws IOException {
            // Delegates to the three-argument read so each byte is counted exactly once, there.
            return read(buffer,0,buffer.length);
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            // Only positive counts advance pos: after reads of 8192 and 4000 bytes it is 12192,
            // and a 0 or -1 return leaves both pos and the callback untouched.
            if (read > 0) {
                pos += read;
                broadcastProgress();
            }
            return read;
        }

        @Override
        public synchronized long skip(long byteCount) throws IOException {
            // Skipped bytes count as progress too, since they are consumed from the download.
            long skipped = super.skip(byteCount);
            if (skipped > 0) {
                pos += skipped;
                broadcastProgress();
            }
            return skipped;
        }

        /**
         * Runs on the reading thread while it holds this stream's lock, so the callback's progress
         * method is called on that thread for every counted read.
         */
        private void broadcastProgress() {
            mResource.setProgress(pos);
            if (mCallback != null) {
                mCallback.progress(mModel,mResource,mResource.getProgress());
            }
        }

        @Override
        public boolean markSupported() {
            // Returning false tells callers not to rely on mark and reset, so pos never has to be
            // rewound.
            return false;
        }
    }
}
