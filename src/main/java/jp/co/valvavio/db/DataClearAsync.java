/*
 * Deletes the app's cache directories on a background thread while a non-cancelable spinner dialog
 * is shown, then reports the outcome on the main thread. execute shows the dialog and hands an
 * AsyncRunnable to a single-thread executor. The runnable posts onPostExecute back to the main
 * looper, which dismisses the dialog and calls the Callback. execute creates and shows the dialog
 * on the calling thread.
 */
package jp.co.valvavio.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.valvavio.R;

/**
 * キャッシュデータを削除するための非同期処理
 */
public class DataClearAsync {

    public interface Callback {
        void onSuccess(boolean success);
    }

    private static final String TAG = "DataClearAsync";

    private Context context;
    private ProgressDialog pDialog;
    private Callback callback;

    public DataClearAsync(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }


    /**
     * Clears the external cache directory when one is available, using reflection to check that
     * Context has getExternalCacheDir; otherwise it clears the internal cache. It then always
     * clears the internal cache, and only that deletion decides the returned result.
     */
    private boolean cacheDataDelete() {

        File cacheDir = null;
        Method method = null;

        try {
            method = Context.class.getMethod("getExternalCacheDir");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (method == null) {
            cacheDir = context.getCacheDir();
        } else {
            try {
                cacheDir = context.getExternalCacheDir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (cacheDir != null) {
            deleteFile(cacheDir);
        }

        return deleteFile(context.getCacheDir());
    }

    /**
     * Deletes depth first: children are removed before their directory, and the first failing
     * child stops the walk and returns false, leaving the remaining files in place. The directory
     * passed in is then deleted as well, so the cache folder itself is removed, not just emptied.
     */
    private boolean deleteFile(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(file, children[i]));
                if(!success) return false;
            }
        }
        Log.d(TAG, "deleteFile = " +  file.getName());

        return file.delete();
    }


    private void onPreExecute() {
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.dialog_message_waiting));
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    private class AsyncRunnable implements Runnable {

        Handler handler;

        public AsyncRunnable() {
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            // The deletion runs on this worker thread; only the dialog dismissal and the callback
            // are posted to the main looper.
            final boolean result = cacheDataDelete();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }
    }

    public void execute() {
        onPreExecute();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(new AsyncRunnable());
        // The worker thread ends once the task is done.
        service.shutdown();
    }

    /**
     * Runs on the main thread through the handler; the null and isShowing checks prevent dismiss
     * from being called on a dialog that is absent or already closed.
     */
    void onPostExecute(boolean result) {

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        callback.onSuccess(result);
    }
}
