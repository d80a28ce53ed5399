/*
 * Process-wide static state and background file work for the SDK. init must run first, because it
 * keeps the context that getContext, getFolder and isMyServiceRunning read: getFolder throws
 * without it, and isMyServiceRunning returns false. Files live in named folders under the external
 * files directory, or under internal storage when that is absent. DeleteFilesTask empties those
 * folders, and the upload tasks post each file to a server path and delete the ones that are
 * accepted. A location set by the app is held statically until it is replaced.
 */
package com.galvanix.openitemsdk;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;

import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.PhotoHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OpenItemSDK {

    private static final String TAG = OpenItemSDK.class.getSimpleName();

    /**
     * Every static method and task here reads this context. init prefers the application context
     * so that the static field does not hold on to an activity.
     */
    private static Context mContext;
    private static Location mLocation;

    public static void init(Context context) {
        // The given context is kept only when getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setLocation(Location location) {
        mLocation = location;
    }

    /**
     * The last location the app was told of, null until one is known.
     */
    public static Location getLocationFromSelf() {
        return mLocation;
    }

    public static void clearLogcat() {
        try {
            // Starts logcat -c in a child process and does not wait for it to finish. A failure to
            // start it is logged, not thrown.
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (Exception e) {
            Logger.w(TAG, "clearLogcat: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        try {
            // A missing context or any other failure is caught and reported as not running. On
            // newer Android, getRunningServices lists only the caller's own services.
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "isMyServiceRunning: " + e.getMessage());
        }
        return false;
    }

    /**
     * The app's folder of the given name ("photos", "sharing", "downloads", "uploads",
     * "recordings"), made when missing.
     */
    public static File getFolder(String name) {
        // getExternalFilesDir returns null when shared storage is unavailable, and internal
        // storage is used instead. The same name can therefore point to different places on
        // different calls.
        File root = mContext.getExternalFilesDir(null);
        if (root == null)
            root = mContext.getFilesDir();
        File folder = new File(root, name);
        // mkdirs also creates parent folders. If creation fails, the folder is still returned,
        // listFiles on it gives null, and both tasks treat that as empty.
        if (!folder.exists())
            folder.mkdirs();
        return folder;
    }

    /**
     * Deletes every file in the named folders.
     */
    public static class DeleteFilesTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... folders) {
            // Counts only regular files that were actually removed. Subfolders are left alone and
            // are not descended into.
            int deleted = 0;
            for (String name : folders) {
                try {
                    File[] files = getFolder(name).listFiles();
                    // listFiles gives null for a folder that is missing or can't be read.
                    if (files == null)
                        continue;
                    for (File file : files) {
                        if (file.isFile() && file.delete())
                            deleted++;
                    }
                } catch (Exception e) {
                    // A failure in one folder is logged, and the remaining folders are still
                    // processed.
                    Logger.e(TAG, "DeleteFilesTask: " + name, e);
                }
            }
            // For example, folders "photos" and "uploads" holding 3 and 2 files that all delete
            // give 5.
            return deleted;
        }
    }

    /**
     * Posts each file of a folder to the server as a form (FileName, Source, FileData in Base64,
     * plus the default parameters) and deletes the ones the server accepts (ReturnCode 200). The
     * request is made on the task's own thread.
     */
    private abstract static class UploadFolderTask extends AsyncTask<String, Void, Integer> {

        /**
         * Name of the local folder, passed to getFolder.
         */
        private final String mFolder;
        /**
         * Server path joined to the base URL.
         */
        private final String mPath;

        UploadFolderTask(String folder, String path) {
            mFolder = folder;
            mPath = path;
        }

        @Override
        protected Integer doInBackground(String... sources) {
            int uploaded = 0;
            // Only the first argument becomes Source. With no arguments, Source is sent empty.
            String source = sources.length > 0 ? sources[0] : "";
            File[] files = getFolder(mFolder).listFiles();
            if (files == null)
                return 0;
            for (File file : files) {
                if (!file.isFile())
                    continue;
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("FileName", file.getName());
                    params.put("Source", source);
                    // The whole file is read into memory, and Base64 grows it by a third. A 3 MB
                    // recording becomes about 4 MB of text before URL encoding.
                    params.put("FileData", Base64.encodeToString(PhotoHelper.readFileToBytes(file), Base64.NO_WRAP));
                    // This request's own keys go in first, so appendDefaultParametersMap keeps
                    // them and adds only the missing defaults.
                    HttpResponseResult result = postForm(APIHelper.getBaseUrlWithPathString(mPath), APIHelper.appendDefaultParametersMap(params));
                    // A file counts only when it is accepted and deleted. An accepted file that
                    // can't be deleted stays and is posted again on the next run.
                    if (result.getReturnCode() == 200 && file.delete())
                        uploaded++;
                } catch (Exception e) {
                    // A failure on one file is logged, and the remaining files are still posted.
                    Logger.e(TAG, "Upload " + mFolder + ": " + file.getName(), e);
                }
            }
            return uploaded;
        }

        private static HttpResponseResult postForm(String url, Map<String, String> params) throws IOException {
            StringBuilder form = new StringBuilder();
            // Keys and values are URL-encoded as UTF-8 and joined with '&'. For example, FileName
            // "a b.jpg" gives FileName=a+b.jpg, and a null value is sent empty.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod("POST");
                // Enables a request body, which a POST with form data needs.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Statuses of 400 and above put the body in the error stream. That stream can be
                // null, and the result is then built from an empty string.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (stream != null) {
                    try (InputStream in = stream) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1)
                            body.write(buffer, 0, read);
                    }
                }
                // The HTTP status itself is not passed on. The result is built from the body text
                // alone.
                return new HttpResponseResult(new String(body.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                // Releases the connection even when writing or reading throws.
                connection.disconnect();
            }
        }
    }

    public static class UploadFilesTask extends UploadFolderTask {
        public UploadFilesTask() {
            super("uploads", "/Data/UploadFile");
        }
    }

    public static class UploadRecordingsTask extends UploadFolderTask {
        public UploadRecordingsTask() {
            super("recordings", "/Data/UploadRecording");
        }
    }
}
