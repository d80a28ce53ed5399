package com.galvanix.openitemsdk;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;

import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.PhotoHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OpenItemSDK {

    private static final String TAG = OpenItemSDK.class.getSimpleName();

    private static Context mContext;
    private static Location mLocation;

    public static void init(Context context) {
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
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (Exception e) {
            Logger.w(TAG, "clearLogcat: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        try {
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
        File root = mContext.getExternalFilesDir(null);
        if (root == null)
            root = mContext.getFilesDir();
        File folder = new File(root, name);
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
            int deleted = 0;
            for (String name : folders) {
                try {
                    File[] files = getFolder(name).listFiles();
                    if (files == null)
                        continue;
                    for (File file : files) {
                        if (file.isFile() && file.delete())
                            deleted++;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "DeleteFilesTask: " + name, e);
                }
            }
            return deleted;
        }
    }

    /**
     * Posts each file of a folder to the server and deletes the ones it accepts.
     */
    private abstract static class UploadFolderTask extends AsyncTask<String, Void, Integer> {

        private final String mFolder;
        private final String mPath;

        UploadFolderTask(String folder, String path) {
            mFolder = folder;
            mPath = path;
        }

        @Override
        protected Integer doInBackground(String... sources) {
            int uploaded = 0;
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
                    params.put("FileData", Base64.encodeToString(PhotoHelper.readFileToBytes(file), Base64.NO_WRAP));
                    HttpResponseResult result = HttpClientHelper.volleyPOSTFormDataWithObservable(
                            APIHelper.getBaseUrlWithPathString(mPath), APIHelper.appendDefaultParametersMap(params)).blockingGet();
                    if (result.Error == null && result.getReturnCode() == 200 && file.delete())
                        uploaded++;
                } catch (Exception e) {
                    Logger.e(TAG, "Upload " + mFolder + ": " + file.getName(), e);
                }
            }
            return uploaded;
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
