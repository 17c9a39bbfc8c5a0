package com.welvalix.piq;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

public class BootUp {

    /**
     * Called from BootUpService on a background thread; delegates to the config's onBootUp.
     */
    public static void initialize() {
        // Initialize boot process from PictureIQ library.
        PictureIQActivity.getConfig().onBootUp();
    }

    /**
     * Fired on boot up to do long term work (wrapped from
     * PictureIQ library).
     */
    public static class BootUpReceiver extends BroadcastReceiver {

        /**
         * The context is stored before the service starts, so it is in place by the time
         * initialize runs.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Prepare the gateway's back up context
            PictureIQActivity.setBackupContext(context);

            // Starting boot up process
            Intent init = new Intent(context, BootUpService.class);
            context.startService(init);
        }
    }

    /**
     * Fired on boot up to register app and process
     * deferred tasks (wrapped from PictureIQ library).
     */
    public static class BootUpService extends Service {
        private AsyncTask<Void, Integer, Integer> asyncTask;

        @Override
        public void onCreate() {
            // Prepare background job
            asyncTask = new AsyncTask<Void, Integer, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    try {
                        // Exceptions are only logged; the null result is not used.
                        BootUp.initialize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    stopSelf();
                }

            };
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Start background job
            asyncTask.execute();
            // If the process is killed, the system restarts the service and redelivers the intent.
            return START_REDELIVER_INTENT;
        }

        @Override
        public void onDestroy() {
        }

        /**
         * getService returns the binder itself, not the service.
         */
        public class BootUpBinder extends Binder { 
            BootUpBinder getService() {
                return this;
            } 
        }

        private final IBinder mBinder = new BootUpBinder();

        @Override
        public IBinder onBind(Intent intent) {
            return mBinder;
        }
    }
}
