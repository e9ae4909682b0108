// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * One request run by HttpUtils on a background thread with HttpURLConnection. A POST streams the
 * RequestParams body entity; a response with status 300 or more is a failure. With a target
 * path the body is written to that file and the result is the File, else it is the body text.
 * Callbacks are posted to the main thread.
 */
public class HttpHandler<T> implements Runnable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int TIMEOUT_MS = 15000;

    private final String method;
    private final String url;
    private final RequestParams params;
    private final String targetPath;
    private final RequestCallBack<T> callBack;

    public HttpHandler(String method, String url, RequestParams params, String targetPath, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.targetPath = targetPath;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            HttpEntity entity = params == null ? null : params.getBodyEntity();
            if (entity != null) {
                writeBody(conn, entity);
            }
            final int code = conn.getResponseCode();
            if (code >= 300) {
                final String message = conn.getResponseMessage();
                post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(new HttpException(code, message), message);
                    }
                });
                return;
            }
            final Object result = targetPath != null ? readToFile(conn) : readToString(conn);
            post(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    callBack.onSuccess(new ResponseInfo<T>((T) result, code));
                }
            });
        } catch (final IOException e) {
            // An I/O error fails the request at once, unlike xUtils, whose HttpHandler first
            // retries through the HttpUtils retry handler (three times by default).
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new HttpException(e), e.getMessage());
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void writeBody(HttpURLConnection conn, HttpEntity entity) throws IOException {
        final long total = entity.getContentLength();
        conn.setDoOutput(true);
        Header type = entity.getContentType();
        if (type != null) {
            conn.setRequestProperty("Content-Type", type.getValue());
        }
        if (total >= 0) {
            conn.setFixedLengthStreamingMode(total);
        } else {
            conn.setChunkedStreamingMode(0);
        }
        OutputStream out = new FilterOutputStream(conn.getOutputStream()) {
            private long sent;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                sent += len;
                progress(total, sent, true);
            }
        };
        try {
            entity.writeTo(out);
        } finally {
            out.close();
        }
    }

    private String readToString(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) {
                buf.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(buf.toByteArray(), charsetOf(conn.getContentType()));
    }

    private File readToFile(HttpURLConnection conn) throws IOException {
        File file = new File(targetPath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        long total = conn.getContentLengthLong();
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] b = new byte[8192];
            long current = 0;
            for (int n; (n = in.read(b)) != -1; ) {
                out.write(b, 0, n);
                current += n;
                progress(total, current, false);
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", ""));
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Every chunk posts one onLoading call with no rate limit, unlike xUtils, which throttles
     * these updates by the callback's rate (one second by default).
     */
    private void progress(final long total, final long current, final boolean isUploading) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, isUploading);
            }
        });
    }

    private static void post(Runnable r) {
        MAIN.post(r);
    }
}
