package jp.co.prirevia.manabook.api;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import jp.co.prirevia.manabook.api.converter.JacksonConverter;
import jp.co.prirevia.manabook.api.error.ManabookErrorHandler;
import jp.co.prirevia.manabook.api.util.Constants;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Builds ManabookServer instances that share one converter, header setup and error handling.
 */
public class ManabookFactory {

    private static final String TAG = "ManabookFactory";

    /**
     * In seconds, used for both the read and the connect timeout.
     */
    public static final int DEFAULT_TIMEOUT = 10;
    static final String DEVICE_TYPE_HEADER = "X-Device-Type";
    static final String DEVICE_ID_HEADER = "X-Device-Id";

    static final String DEVICE_TYPE = Constants.DEVICE_TYPE;

    /**
     * Static factory only; never instantiated.
     */
    private ManabookFactory() {
    }

    /**
     * Create a new implementation ManabookServer.
     * timeout is set to DEFAULT_TIMEOUT.
     *
     * @param context  context
     * @param endpoint endpoint
     * @param appName  app name, appended to the device type header
     * @return ManabookServer implementation
     * @see ManabookFactory#newServerInstance(android.content.Context, java.net.URL,
     * com.squareup.okhttp.Cache, int, java.lang.String, boolean)
     */
    public static ManabookServer newServerInstance(final Context context, final URL endpoint,
            final String appName) {
        // buildHttpCache throws NullPointerException on a null context before any client is built.
        return newServerInstance(context, endpoint, buildHttpCache(context), DEFAULT_TIMEOUT,
                appName, false);
    }

    /**
     * Create a new implementation ManabookServer.
     * timeout is set to DEFAULT_TIMEOUT.
     *
     * @param context    context
     * @param endpoint   endpoint
     * @param appName    app name, appended to the device type header
     * @param showlogcat if true, log will be shown in logcat.
     * @return ManabookServer implementation
     * @see ManabookFactory#newServerInstance(android.content.Context, java.net.URL,
     * com.squareup.okhttp.Cache, int, java.lang.String, boolean)
     */
    public static ManabookServer newServerInstance(final Context context, final URL endpoint,
            final String appName, final boolean showlogcat) {
        return newServerInstance(context, endpoint, buildHttpCache(context), DEFAULT_TIMEOUT,
                appName, showlogcat);
    }

    /**
     * Create a new implementation ManabookServer.
     *
     * @param context    context
     * @param endpoint   endpoint
     * @param cache      Cache used by OkClient. Use #buildHttpCache to create a new object.
     * @param timeout    timeout
     * @param appName    app name, appended to the device type header
     * @param showlogcat if true, log will be shown in logcat.
     * @return ManabookServer implementation
     */
    public static ManabookServer newServerInstance(Context context, final URL endpoint,
            final Cache cache, final int timeout, final String appName, final boolean showlogcat) {
        // set converter
        final JacksonConverter converter = new JacksonConverter();
        // set client
        final OkClient client = new OkClient(buildHttpClient(context, cache, timeout));
        // deviceId
        final String deviceId = Constants.getDeviceId(context);

        // set device type with the app name, and deviceId in header
        final RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Recomputed on every request; a null or empty appName sends DEVICE_TYPE alone.
                request.addHeader(DEVICE_TYPE_HEADER, getDeviceType(appName));
                request.addHeader(DEVICE_ID_HEADER, deviceId);
            }
        };

        // build adapter
        RestAdapter.Builder builder = new RestAdapter.Builder();
        // Errors from every call pass through ManabookErrorHandler before reaching a callback. A
        // null endpoint throws here on toString().
        builder.setRequestInterceptor(requestInterceptor)
                .setClient(client)
                .setEndpoint(endpoint.toString())
                .setConverter(converter)
                .setErrorHandler(new ManabookErrorHandler());

        // FULL logs headers and bodies, including the device id header, to logcat.
        if (showlogcat) {
            // shown on logcat
            builder.setLogLevel(RestAdapter.LogLevel.FULL);
        }

        // Returns a Retrofit proxy; each ManabookServer method becomes an HTTP call through the
        // client built above.
        return builder.build().create(ManabookServer.class);
    }

    public static OkHttpClient buildHttpClient(Context context, final Cache cache,
            final int timeout) {
        // create okHttpClient
        OkHttpClient okHttpClient = new OkHttpClient();
        // A null cache leaves the client without HTTP response caching.
        if (cache != null) {
            okHttpClient.setCache(cache);
        }
        // set time out
        okHttpClient.setReadTimeout(timeout, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(timeout, TimeUnit.SECONDS);

        return okHttpClient;
    }

    /**
     * Create cache.
     *
     * @param context context
     * @return cache
     */
    public static Cache buildHttpCache(final Context context) {
        // 20 * 1024 * 1024 = 20,971,520 bytes, in the "ManabookCache" folder under the app cache
        // directory.
        return buildHttpCache(context, "ManabookCache", 20 * 1024 * 1024);
    }

    /**
     * Create cache.
     *
     * @param context   context
     * @param cacheName cacheName
     * @param size      max cache file size in bytes
     * @return cache
     */
    public static Cache buildHttpCache(final Context context, final String cacheName,
            final int size) {
        // check param
        if (context == null || cacheName == null) {
            // Fails fast on a null context or name, before any file path is built.
            throw new NullPointerException();
        }

        // create cache
        final File cacheDir = new File(context.getApplicationContext().getCacheDir()
                .getAbsolutePath(), cacheName);
        return new Cache(cacheDir, size);
    }

    /**
     * Create DeviceType by appending the given value to {@link #DEVICE_TYPE}
     *
     * @param appName value appended to the device type header of all requests
     * @return DeviceType {DEVICE_TYPE | appName}
     */
    public static String getDeviceType(String appName) {
        if (TextUtils.isEmpty(appName)) {
            return DEVICE_TYPE;
        }

        // With appName "Reader" the header becomes DEVICE_TYPE followed by " | Reader".
        return DEVICE_TYPE + " | " + appName;
    }

    /**
     * Create a new implementation ManabookServer.
     * Deprecated because use {@link ManabookFactory#newServerInstance(android.content.Context,
     * java.net.URL, com.squareup.okhttp.Cache, int, java.lang.String, boolean)} instead.
     *
     * @param context  context
     * @param endpoint endpoint
     * @return ManabookServer implementation
     * @see ManabookFactory#newServerInstance(android.content.Context, java.net.URL,
     * com.squareup.okhttp.Cache, int, java.lang.String, boolean)
     */
    @Deprecated
    public static ManabookServer newServerInstance(final Context context, final URL endpoint) {
        // Matches the deprecated five-argument overload with no app name, so requests carry the
        // bare DEVICE_TYPE header.
        return newServerInstance(context, endpoint, buildHttpCache(context), DEFAULT_TIMEOUT,
                false);
    }

    /**
     * Create a new implementation ManabookServer.
     * Deprecated because use {@link ManabookFactory#newServerInstance(android.content.Context,
     * java.net.URL, com.squareup.okhttp.Cache, int, java.lang.String, boolean)} instead.
     *
     * @param context  context
     * @param endpoint endpoint
     * @param timeout  timeout
     * @return ManabookServer implementation
     * @see ManabookFactory#newServerInstance(android.content.Context, java.net.URL,
     * com.squareup.okhttp.Cache, int, java.lang.String, boolean)
     */
    @Deprecated
    public static ManabookServer newServerInstance(final Context context, final URL endpoint,
            final int timeout) {
        return newServerInstance(context, endpoint, buildHttpCache(context), timeout, false);
    }

    /**
     * Create a new implementation ManabookServer.
     * timeout is set to DEFAULT_TIMEOUT.
     * Deprecated because use {@link ManabookFactory#newServerInstance(android.content.Context,
     * java.net.URL, com.squareup.okhttp.Cache, int, java.lang.String, boolean)} instead.
     *
     * @param context    context
     * @param endpoint   endpoint
     * @param showlogcat if true, log will be shown in logcat.
     * @return ManabookServer implementation
     * @see ManabookFactory#newServerInstance(android.content.Context, java.net.URL,
     * com.squareup.okhttp.Cache, int, java.lang.String, boolean)
     */
    @Deprecated
    public static ManabookServer newServerInstance(final Context context, final URL endpoint,
            final boolean showlogcat) {
        return newServerInstance(context, endpoint, buildHttpCache(context), DEFAULT_TIMEOUT,
                showlogcat);
    }

    /**
     * Create a new implementation ManabookServer.
     * Deprecated because use {@link ManabookFactory#newServerInstance(android.content.Context,
     * java.net.URL, com.squareup.okhttp.Cache, int, java.lang.String, boolean)} instead.
     *
     * @param context    context
     * @param endpoint   endpoint
     * @param timeout    timeout
     * @param showlogcat if true, log will be shown in logcat.
     * @return ManabookServer implementation
     * @see ManabookFactory#newServerInstance(android.content.Context, java.net.URL,
     * com.squareup.okhttp.Cache, int, java.lang.String, boolean)
     */
    @Deprecated
    public static ManabookServer newServerInstance(final Context context, final URL endpoint,
            final int timeout, final boolean showlogcat) {
        return newServerInstance(context, endpoint, buildHttpCache(context), timeout, showlogcat);
    }

    /**
     * Create a new implementation ManabookServer.
     * Deprecated because use {@link ManabookFactory#newServerInstance(android.content.Context,
     * java.net.URL, com.squareup.okhttp.Cache, int, java.lang.String, boolean)} instead.
     *
     * @param context    context
     * @param endpoint   endpoint
     * @param cache      Cache used by OkClient. Use #buildHttpCache to create a new object.
     * @param showlogcat if true, log will be shown in logcat.
     * @return ManabookServer implementation
     * @see ManabookFactory#newServerInstance(android.content.Context, java.net.URL,
     * com.squareup.okhttp.Cache, int, java.lang.String, boolean)
     */
    @Deprecated
    public static ManabookServer newServerInstance(Context context, final URL endpoint,
            final Cache cache, final boolean showlogcat) {
        return newServerInstance(context, endpoint, cache, DEFAULT_TIMEOUT, showlogcat);
    }

    /**
     * Create a new implementation ManabookServer.
     * Deprecated because use {@link ManabookFactory#newServerInstance(android.content.Context,
     * java.net.URL, com.squareup.okhttp.Cache, int, java.lang.String, boolean)} instead.
     *
     * @param context    context
     * @param endpoint   endpoint
     * @param cache      Cache used by OkClient. Use #buildHttpCache to create a new object.
     * @param timeout    timeout
     * @param showlogcat if true, log will be shown in logcat.
     * @return ManabookServer implementation
     * @see ManabookFactory#newServerInstance(android.content.Context, java.net.URL,
     * com.squareup.okhttp.Cache, int, java.lang.String, boolean)
     */
    @Deprecated
    public static ManabookServer newServerInstance(final Context context, final URL endpoint,
            final Cache cache, final int timeout, final boolean showlogcat) {
        // set converter
        final JacksonConverter converter = new JacksonConverter();
        // set client
        final OkClient client = new OkClient(buildHttpClient(context, cache, timeout));
        // deviceId
        final String deviceId = Constants.getDeviceId(context);

        // set device type and deviceId in header
        final RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader(DEVICE_TYPE_HEADER, DEVICE_TYPE);
                request.addHeader(DEVICE_ID_HEADER, deviceId);
            }
        };

        // build adapter
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setRequestInterceptor(requestInterceptor)
                .setClient(client)
                .setEndpoint(endpoint.toString())
                .setConverter(converter)
                .setErrorHandler(new ManabookErrorHandler());
        if (showlogcat) {
            // shown on logcat
            builder.setLogLevel(RestAdapter.LogLevel.FULL);
        }

        return builder.build().create(ManabookServer.class);
    }

}
