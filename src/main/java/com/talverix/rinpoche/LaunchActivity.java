/*
 * Shows a splash screen while a background task prepares app data, then either starts
 * RinpocheActivity or asks for runtime permissions first. onCreate records the launch time and
 * starts ResourceDocker, which calls onResourceDockerCompleted back on the UI thread when it ends.
 * That callback checks four permissions and either requests them or schedules the switch to
 * RinpocheActivity. onRequestPermissionsResult either schedules the same switch or posts a denial
 * code to LocalHandler, which shows a dialog whose only button finishes this activity.
 */
package com.talverix.rinpoche;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class LaunchActivity extends AppCompatActivity implements ResourceDockerCompletionNotifier {

	/**
	 * Created during construction on the main thread, so the delayed start runnables run there.
	 */
	private final Handler mStartHandler = new Handler();
    /**
     * Uptime in milliseconds at onCreate; used to keep the splash visible for at least two
     * seconds.
     */
    private long mLaunchTime;

	/**
	 * Lets onRequestPermissionsResult ignore results that belong to any other request code.
	 */
	private final int mPermissionRequestCode = 101;

    /**
     * Message codes handled by LocalHandler; each selects the dialog text for one denied storage
     * permission.
     */
    private final int READ_PERMISSION_DENIED = 1201;
    private final int WRITE_PERMISSION_DENIED = 1202;

    /**
     * Bound to the main looper, so the dialogs triggered by denial messages are shown on the UI
     * thread whichever thread sends the message.
     */
    private Handler m_message_handler = new LocalHandler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_launch);

		/**
		 * Hide the buttons of system.
		 */
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar

		getWindow().getDecorView().setSystemUiVisibility(uiOptions);

		Log.d("Rinpoche", String.format("Device is made by %s", Build.MANUFACTURER));
        // Taken just before the background copy starts, so the two-second minimum includes the
        // copy time.
        mLaunchTime = SystemClock.uptimeMillis();

		ResourceDocker resourceDocker = new ResourceDocker();
        // ResourceDocker.doInBackground reads its arguments by position: package manager, asset
        // manager, package name, then the completion notifier, so this order must match. The task
        // runs on the shared thread pool rather than the serial AsyncTask executor.
        resourceDocker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getPackageManager(), getAssets(), getPackageName(), this);
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

    /**
     * The empty override swallows back presses, so the splash can't be dismissed while the data is
     * prepared.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Called from ResourceDocker.onPostExecute even when the copy failed, since ResourceDocker
     * catches and logs its exceptions. Permissions are checked only on API 23 and above; older
     * versions go straight to the delayed start.
     */
    @Override
    public void onResourceDockerCompleted() {
    	Log.d("Rinpoche", "onResourceDockerCompleted()");

	   //The resource is ready now, enter the game or prompt to allow permission
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
		   ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
			   (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                   (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ||
                       (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)))
	   {
		   // All four permissions are requested again even if only some are missing; the answer
		   // arrives in onRequestPermissionsResult.
		   requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA}, mPermissionRequestCode); 
	   }
       else
       {
           m_message_handler = null;

           // Pads the splash to two seconds with a 100 ms floor: 500 ms elapsed gives 1500 ms,
           // 1950 ms gives 50, raised to 100, and 3000 ms gives 0, raised to 100.
           long _delay = SystemClock.uptimeMillis() - mLaunchTime;
           if (_delay < 2000)
               _delay = 2000 - _delay;
           else
               _delay = 0;
           if (_delay < 100)
               _delay = 100;

           mStartHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   startActivity(new Intent(LaunchActivity.this, RinpocheActivity.class));
                   // Finishing takes the splash off the back stack.
                   finish();
               }
           }, _delay);
       }
    }

    private class LocalHandler extends Handler
    {
        LocalHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Codes not matched here fall through to the base Handler.
         */
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case READ_PERMISSION_DENIED:
                    showNotification(getString(R.string.read_permission_request));
                break;

                case WRITE_PERMISSION_DENIED:
                    showNotification(getString(R.string.write_permission_request));
                break;

                default:
                    super.handleMessage(msg);
                break;
            }
        }
    }

    public void showNotification(String msg)
    {
        AlertDialog.Builder _dlg = new AlertDialog.Builder(this);
        _dlg.setTitle(getString(R.string.app_name));
        _dlg.setMessage(msg);

        // Without cancel, OK is the only way out, and it finishes this activity without starting
        // RinpocheActivity.
        _dlg.setCancelable(false);

        _dlg.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                finish();
            }
        });

        _dlg.show();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(mPermissionRequestCode == requestCode)
		{
			boolean _failure = false;

            // An interrupted request gives an empty result array, which is treated as a storage
            // denial.
            if (grantResults.length == 0)
            {
                //something abnormal
                Message.obtain(m_message_handler, READ_PERMISSION_DENIED, 0, 0, null).sendToTarget();

                _failure = true;
            }
            else
            {
                // Walks the results in request order and stops at the first denied storage
                // permission. A denial of phone state or camera alone doesn't set failure, so the
                // game still starts.
                for (int i=0; i<grantResults.length; i++)
                {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    {
                        // A compareTo result of 0 is a plain string equality check.
                        if (permissions[i].compareTo(Manifest.permission.READ_EXTERNAL_STORAGE) == 0)
                        {
                            //show message to user
                            Message.obtain(m_message_handler, READ_PERMISSION_DENIED, 0, 0, null).sendToTarget();

                            _failure = true;
                            break;
                        }
                        else if (permissions[i].compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)
                        {
                            //show message to user
                            Message.obtain(m_message_handler, WRITE_PERMISSION_DENIED, 0, 0, null).sendToTarget();

                            _failure = true;
                            break;
                        }
                    }
                }
            }

			// On success the start waits a fixed 100 ms, without the two-second padding used in
			// onResourceDockerCompleted.
			if (!_failure)
            {
                mStartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(LaunchActivity.this, RinpocheActivity.class));
                        finish();
                    }
                }, 100);
            }
		}
	}
}
