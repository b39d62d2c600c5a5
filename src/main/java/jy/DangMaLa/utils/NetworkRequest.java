/*
 * Process-wide holder for one Volley RequestQueue and an ImageLoader backed by a memory LRU bitmap
 * cache. init builds the holder from the application context. Every static accessor and post
 * method dereferences it, so init must run before any of them. All requests go through a HurlStack
 * whose UrlRewriter calls rewriteUrl, so the api.server override applies to image loads too.
 * Requests are form POSTs that either hand back the raw body or parse it with Gson into the
 * requested class. They never use Volley's response cache.
 */
package jy.DangMaLa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 网络请求：Volley 请求队列和图片加载
 * <p>
 * 系统属性 api.server（如 http://127.0.0.1:8090）设置时，替换每个请求地址的协议和主机。
 */
public class NetworkRequest {

    private static NetworkRequest sInstance;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private NetworkRequest(Context context) {
        mRequestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return NetworkRequest.rewriteUrl(originalUrl);
            }
        }));
        // maxMemory is in bytes and sizeOf counts bitmap bytes, so the cache holds at most an
        // eighth of the heap limit in decoded bitmaps.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache(cacheSize));
    }

    /**
     * App 启动时调用
     */
    public static synchronized void init(Context context) {
        if (sInstance != null) {
            // Calling init again stops the old queue's worker threads before replacing it.
            // Requests still queued there are not moved to the new queue.
            sInstance.mRequestQueue.stop();
        }
        // The application context is kept so the singleton does not hold on to an activity.
        sInstance = new NetworkRequest(context.getApplicationContext());
    }

    public static NetworkRequest getInstance() {
        return sInstance;
    }

    public static RequestQueue getRequestQueue() {
        return sInstance.mRequestQueue;
    }

    public static ImageLoader getImageLoader() {
        return sInstance.mImageLoader;
    }

    public static String rewriteUrl(String url) {
        String server = System.getProperty("api.server");
        if (TextUtils.isEmpty(server) || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        // Strings without "://" are passed through unchanged.
        if (hostStart < 0) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // The search starts after "://" so the slashes of the scheme are not taken as the start of
        // the path.
        int pathStart = url.indexOf('/', hostStart + 3);
        return server + (pathStart < 0 ? "/" : url.substring(pathStart));
    }

    public static void post(String url, Map<String, String> params, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        // Passing a null class makes PostRequest deliver the body text itself as the String
        // result.
        sInstance.mRequestQueue.add(new PostRequest<String>(url, params, null, listener, errorListener));
    }

    /**
     * 返回加入队列的请求，可用 cancel() 取消
     */
    public static <T> Request<T> post(String url, Map<String, String> params, Class<T> clazz,
                                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        return sInstance.mRequestQueue.add(new PostRequest<T>(url, params, clazz, listener, errorListener));
    }

    /**
     * 表单 POST；clazz 为 null 时回调原始字符串，否则用 Gson 解析
     */
    private static class PostRequest<T> extends Request<T> {
        private final Map<String, String> mParams;
        private final Class<T> mClass;
        private final Response.Listener<T> mListener;

        PostRequest(String url, Map<String, String> params, Class<T> clazz, Response.Listener<T> listener,
                    Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);
            mParams = params;
            mClass = clazz;
            mListener = listener;
            setShouldCache(false);
        }

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is decoded with the charset from the Content-Type header, falling back
                // to UTF-8.
                String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // The unchecked cast is only sound when T is String, which the String-only
                // overload of post ensures.
                T result = mClass == null ? (T) text : new Gson().fromJson(text, mClass);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                // Parse failures go to the error listener as a ParseError instead of reaching the
                // success listener.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // A null listener is allowed, and a successful reply is then dropped.
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }

    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes are in bytes, to match the byte budget computed in the constructor.
            return value.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
