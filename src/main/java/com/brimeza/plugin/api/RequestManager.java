/*
 * Fetches a URI's contents for the page, either blocking and returned as a string (sync) or handed
 * later to a named JavaScript function (async). get routes a method name to one of the two, set
 * starts only async requests, and has checks names against METHODS. In sync, file URIs are read
 * through the activity's ContentResolver, and https or any other scheme through URLConnection with
 * the app's User-Agent.
 */
package com.brimeza.plugin.api;

import android.content.ContentResolver;
import android.net.Uri;

import com.brimeza.plugin.AbstractManager;
import com.brimeza.plugin.MainActivity;
import com.brimeza.plugin.utils.AsyncClient;
import com.brimeza.plugin.utils.Files;
import com.brimeza.plugin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class RequestManager extends AbstractManager {
    public static final String NAME = "request";

    public final static String METHOD_SYNC = "sync";
    public final static String METHOD_ASYNC = "async";

    /**
     * Placed before the id given to the async callback, so an id of "7" reaches the page as
     * "response:7".
     */
    public final static String PRE_CALLBACK_RESPONSE = "response:";

    public final static String METHODS[] = {METHOD_ASYNC,METHOD_SYNC};

    final private MainActivity mActivity;

    public RequestManager(MainActivity activity) {
        this.mActivity = activity;
    }

    public String name() {
        return NAME;
    }

    /**
     * Buffers the whole resource in 1024-byte chunks and decodes it with the platform default
     * charset. A null scheme, a file outside every root, or any IO or runtime error ends at the
     * final return of "".
     */
    private String sync(String uri) {
        try {
            Uri httpUri = Uri.parse(uri);

            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

            InputStream inputStream = null;

            // Only "file" and "https" prefixes get their own branch; "http" and other schemes use
            // the generic connection below.
            if (httpUri.getScheme().startsWith("file")) {
                // Only files under the storage roots that the files manager lists are read
                String path = new File(httpUri.getPath()).getCanonicalPath();
                for (Files.StorageInfo storage : Files.getStorageList()) {
                    // Canonical paths on both sides stop ".." or symlinks escaping a root, and the
                    // added separator makes root "/sdcard" reject both "/sdcard2/a" and the root
                    // path itself.
                    if (path.startsWith(new File(storage.path).getCanonicalPath() + File.separator)) {
                        ContentResolver resolver = mActivity.getContentResolver();
                        inputStream = resolver.openInputStream(httpUri);
                        break;
                    }
                }
            }else if (httpUri.getScheme().startsWith("https")) {
                HttpsURLConnection httpUrlConnection = (HttpsURLConnection) new URL(uri).openConnection();
                httpUrlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
                inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
            } else {
                URLConnection httpUrlConnection = new URL(uri).openConnection();
                httpUrlConnection.setRequestProperty("User-Agent", Utils.getUserAgent());
                inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
            }

            int nRead;
            byte[] data = new byte[1024];
            if (inputStream != null) {

                try {
                    while ((nRead = inputStream.read(data)) != -1) {
                        byteArray.write(data, 0, nRead);
                    }
                } finally {
                    inputStream.close();
                }

                return byteArray.toString();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static class AsyncRequestJson {
        public final String uri;
        public final String func;
        public final String id;

        public AsyncRequestJson(String id,String uri,String func)
        {
            this.id = id;
            this.uri = uri;
            this.func = func;
        }
    }

    /**
     * Parses data as JSON with id, uri and func, passes the request to AsyncClient and returns
     * info.id, which the page can match against the prefixed id later given to func. The response
     * is delivered through runOnUiThread.
     */
    public String async(String data) {
        AsyncRequestJson info = Utils.fromJSON(data, AsyncRequestJson.class);

        AsyncClient.makeRequest(info.uri, info.id, new AsyncClient.OnResponse() {
            @Override
            public void onResponse(String id,String data) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().jsFunction(info.func, PRE_CALLBACK_RESPONSE + id, data);
                    }
                });
            }
        });

        return info.id;
    }


    @Override
    public boolean has(String param, String value) {
        // A null param counts as supported; otherwise only "async" and "sync" are.
        if( param != null)
            return Arrays.asList(METHODS).contains(param);

        return true;
    }

    @Override
    public String[] methods() {
        return METHODS;
    }


    /**
     * method names the action and param is its argument, a URI for sync or JSON for async; a null
     * or an unknown method yields "".
     */
    public String get(String method, String param) {

        if (method == null || param == null)
            return "";

        if (method.equals(METHOD_SYNC))
            return sync(param);

        if (method.equals(METHOD_ASYNC))
            return async(param);

        return "";
    }

    public void set(String param, String value) {
        if (METHOD_ASYNC.equals(param))
            async(value);
    }
}
