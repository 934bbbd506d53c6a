/*
 * Holds helpers for the SDK's plugin update and its JSON beans. startUpdateRemote runs
 * checkAndDownload on a daemon thread. That method asks the server built from SERVER, versionCode
 * and appId for JSON. Only when the answer names a higher versionCode and a url does it download
 * the jar through open and createFileFromInputStream. The jar sits in a folder named by
 * BuildConfig.VERSION_NAME, so each build version keeps its own. json2Bean turns JSON answers into
 * the entity beans.
 */
package com.dorlenex.hygrowingxopensdk.utils;

import android.content.Context;

import com.dorlenex.hygrowingxopensdk.BuildConfig;
import com.dorlenex.hygrowingxopensdk.constant.HyGrowingXOpenConst;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HyGrowingXOpenUtils {
    private static final String TAG = "HyGrowingXOpenUtils";

    /**
     * Asks the update server on a background thread whether a newer inner plugin exists and, if so,
     * downloads it to the plugin jar path for the next start. Failures are only logged.
     */
    public static void startUpdateRemote(final Context context, final int versionCode, final String appId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkAndDownload(context, versionCode, appId);
                } catch (Throwable e) {
                    HyGrowingXOpenLog.Warn(TAG, "startUpdateRemote failed: " + e);
                }
            }
        }, "HyGrowingXUpdate");
        // As a daemon the thread does not keep the process alive, so an update still running can
        // stop when the app exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Copies the stream into the file (overwriting it) and closes both.
     */
    public static void createFileFromInputStream(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            // append false truncates an existing file; a stream that fails midway leaves a partly
            // written file.
            out = new FileOutputStream(file, false);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            // The nested finally closes the input even when closing the output throws.
            try {
                if (out != null) {
                    out.close();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Creates the bean with its no-arg constructor and fills each declared non-static field whose
     * name is a key of the JSON. JSON null leaves the field alone; a bad value throws.
     */
    public static <T> T json2Bean(JSONObject json, Class<T> clazz) throws Exception {
        // Needs a no-arg constructor, or NoSuchMethodException is thrown; setAccessible lets a
        // private one be used.
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        T bean = constructor.newInstance();
        for (Field field : clazz.getDeclaredFields()) {
            String name = field.getName();
            // Skipped fields, including static ones, keep whatever the constructor gave them.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                    || !json.has(name) || json.isNull(name)) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            // org.json converts between types here: a JSON 7 fills a String field with "7", and a
            // JSON "42" fills an int field with 42; a non-numeric text for a number field throws
            // JSONException.
            if (type == String.class) {
                value = json.getString(name);
            } else if (type == int.class || type == Integer.class) {
                value = Integer.valueOf(json.getInt(name));
            } else if (type == long.class || type == Long.class) {
                value = Long.valueOf(json.getLong(name));
            } else if (type == boolean.class || type == Boolean.class) {
                value = Boolean.valueOf(json.getBoolean(name));
            } else if (type == double.class || type == Double.class) {
                value = Double.valueOf(json.getDouble(name));
            } else {
                // Other types are set only when the raw JSON value already fits.
                value = json.get(name);
                // For example, a nested object is set on a JSONObject field but skipped for a List
                // field.
                if (!type.isInstance(value)) {
                    continue;
                }
            }
            field.setAccessible(true);
            field.set(bean, value);
        }
        return bean;
    }

    // Runs on the update thread; any exception is logged by the caller.
    private static void checkAndDownload(Context context, int versionCode, String appId) throws Exception {
        // Both values are URL-encoded and appended with &, after whatever query SERVER already
        // holds; a null appId is sent as an empty value.
        String query = HyGrowingXOpenConst.SERVER
                + "&versionCode=" + URLEncoder.encode(String.valueOf(versionCode), "UTF-8")
                + "&appId=" + URLEncoder.encode(appId == null ? "" : appId, "UTF-8");
        HttpURLConnection connection = open(query);
        JSONObject answer;
        try {
            int code = connection.getResponseCode();
            // Any status but 200 is logged and ends the check without reading the body.
            if (code != HttpURLConnection.HTTP_OK) {
                HyGrowingXOpenLog.Warn(TAG, "update check answered HTTP " + code);
                return;
            }
            answer = new JSONObject(readText(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
        // Without versionCode or a non-null url the answer offers nothing, and no download starts.
        if (!answer.has("versionCode") || !answer.has("url") || answer.isNull("url")) {
            HyGrowingXOpenLog.Debug(TAG, "no update offered: " + answer);
            return;
        }
        int remoteVersion = answer.getInt("versionCode");
        // Equal versions are ignored too: local 12 with remote 12 downloads nothing, while remote
        // 13 does.
        if (remoteVersion <= versionCode) {
            HyGrowingXOpenLog.Debug(TAG, "plugin up to date: " + versionCode);
            return;
        }
        // The folder is named after the build's VERSION_NAME, so jars saved under another build
        // version sit in a different folder.
        File jar = new File(context.getFilesDir() + "/" + BuildConfig.VERSION_NAME + "/" + HyGrowingXOpenConst.PATCH_JAR_FILE);
        // mkdirs makes the version folder on first use; its result is not checked, because an
        // existing folder works as well.
        jar.getParentFile().mkdirs();
        HttpURLConnection download = open(answer.getString("url"));
        try {
            int code = download.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                HyGrowingXOpenLog.Warn(TAG, "plugin download answered HTTP " + code);
                return;
            }
            // The new jar overwrites any earlier one at the same path.
            createFileFromInputStream(download.getInputStream(), jar);
        } finally {
            download.disconnect();
        }
        HyGrowingXOpenLog.Notice(TAG, "plugin " + remoteVersion + " saved for next start: " + jar);
    }

    static HttpURLConnection open(String url) throws IOException {
        // Every request uses the shared timeouts and GET; the caller disconnects.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(HyGrowingXOpenConst.CONNECT_TIMEOUT);
        connection.setReadTimeout(HyGrowingXOpenConst.READ_TIMEOUT);
        connection.setRequestMethod("GET");
        return connection;
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; the stream is closed even on
     * failure.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
