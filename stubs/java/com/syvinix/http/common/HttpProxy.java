// Stand-in for the maker's HTTP library (com.syvinix.http.common), which no registry serves: the
// requests this app makes, handed on to OkHttp; every callback runs on the main thread.
package com.syvinix.http.common;

import android.os.Handler;
import android.os.Looper;

import com.syvinix.http.common.imp.BaseCallBack;
import com.syvinix.http.common.imp.BaseProgressCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpProxy {
    private static final HttpProxy INSTANCE = new HttpProxy();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpProxy getInstance() {
        return INSTANCE;
    }

    /** GET url with params as its query. */
    public void get(String url, Map<String, String> params, Map<String, String> headers, BaseCallBack callBack) {
        enqueue(withHeaders(new Request.Builder().url(withQuery(url, params)), headers).build(), callBack, ResponseBody::string);
    }

    /** POST url with params as a form. */
    public void post(String url, Map<String, String> params, Map<String, String> headers, BaseCallBack callBack) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        enqueue(withHeaders(new Request.Builder().url(url).post(form.build()), headers).build(), callBack, ResponseBody::string);
    }

    /**
     * Saves url to dir/fileName (dir ends with a separator); onSuccess gets the file's path. tag
     * names the request, params go into the query; append keeps what the file already holds.
     */
    public void download(String url, Object tag, Map<String, String> params, String dir, String fileName,
                         boolean append, BaseProgressCallBack callBack) {
        Request request;
        try {
            request = new Request.Builder().url(withQuery(url, params)).tag(tag).build();
        } catch (IllegalArgumentException e) {
            failed(callBack, -1, e);
            return;
        }
        enqueue(request, callBack, body -> {
            File folder = new File(dir);
            folder.mkdirs();
            File file = new File(folder, fileName);
            long total = body.contentLength();
            long current = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    final long done = current;
                    if (total > 0) {
                        post(() -> callBack.onProgress(done / (float) total, done, total));
                    }
                }
            }
            return file.getAbsolutePath();
        });
    }

    /** What a successful answer's body becomes for onSuccess. */
    private interface BodyReader {
        String read(ResponseBody body) throws IOException;
    }

    private static HttpUrl withQuery(String url, Map<String, String> params) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    private Request.Builder withHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return builder;
    }

    private void enqueue(Request request, BaseCallBack callBack, BodyReader reader) {
        post(callBack::onStart);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(callBack, -1, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        String text = body == null ? "" : body.string();
                        failed(callBack, response.code(), new IOException("HTTP " + response.code() + " " + text));
                        return;
                    }
                    String result = reader.read(body);
                    post(() -> {
                        callBack.onSuccess(result);
                        callBack.onFinish();
                    });
                } catch (IOException e) {
                    failed(callBack, -1, e);
                }
            }
        });
    }

    private void failed(BaseCallBack callBack, int code, Throwable e) {
        post(() -> {
            callBack.onError(code, e);
            callBack.onFinish();
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
