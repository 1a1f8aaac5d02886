/*
 * Hosts the app's fragments full screen. It starts with a login fragment that receives any tip id
 * found in the launching intent's extras. It also ties the shared network manager to the activity
 * lifecycle: onResume registers an error-message receiver and the manager's connectivity receiver
 * and turns the manager's loop on, while onPause undoes all three, remembers the stat the manager
 * wanted and asks it to connect back to the regular network. The remembered stat is reconnected on
 * the next resume. Error broadcasts become alert dialogs on the UI thread. On creation it checks
 * for Google Play services and, when no stored GCM registration id matches the current version
 * code, registers in the background and stores the result in the app preferences.
 */
package com.solvalor.pro1wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import networkServices.networkManager;

public class MainActivity extends Activity
{
	private static final String TAG = "MainActivity";
	/**
	 * While true, back presses are swallowed by onBackPressed; every onResume resets it to false.
	 */
	private boolean isPastPointOfNoReturn = false;
	/**
	 * Set in onPause from the network manager and reconnected in onResume; it stays null until the
	 * first pause.
	 */
	private ScanResult mWantedStat = null ;

	/**
	 * Only logs the tip id of the new intent; getIntent() and the login fragment keep the values
	 * from the launch.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Bundle b = intent.getExtras();
		 if(b == null)
		   {
		      Log.d("GCM", "Failed to get bundle");
		   }
		 else
		 {
	      Log.d("GCM", "ID: " + b.getString("tip_id"));
		 }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");

		
		 int notificationId = 1;
		//below code hides the statusbar
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 // requestFeature must run before setContentView or the framework throws, which is why the
		 // window setup comes ahead of the layout.
		 getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		 //above code hides the statusbar
		 
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		
		  // Stays empty unless the launching intent carries a tip_id extra, and is passed to
		  // LoginFragment either way.
		  String tipId = "";
		
			 Bundle b = getIntent().getExtras();
			 if(b == null)
			   {
			      Log.d("GCM", "Failed to get bundle");
			   }
			 else
			 {
				 String id = b.getString("tip_id");
			 if(id!=null)
			 {
			      Log.d("GCM", "ID: " + id);
			      tipId = id;
			      Application.setHasFlippedToControl(false);
			      b.remove("tip_id");
			 }
			 else
			 {
				 Log.d("GCM", "IDnull");
			 }
			     
			      // Any launch that has extras, with or without a tip id, cancels the notification
			      // with id 1.
			      NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					nMgr.cancel(notificationId);
			 } 
		
		  
		
		// Adds the login fragment only on a fresh start; after recreation the fragment manager
		// restores the existing one.
		if (savedInstanceState == null)
		{
			Fragment fragment = getFragmentManager().findFragmentByTag(LoginFragment.class.getName());
			if (fragment == null)
				fragment = new LoginFragment();
			final Bundle loginBundle = new Bundle();
			loginBundle.putString("tipId", tipId);
			fragment.setArguments(loginBundle);
			getFragmentManager().beginTransaction().add(R.id.main_activity, fragment,LoginFragment.class.getName()).commit();
			
			
		}
		     gcm = GoogleCloudMessaging.getInstance(this);
		      
		      // Check device for Play Services APK.
		      if (checkPlayServices()) {
		          gcm = GoogleCloudMessaging.getInstance(this);
		          // An empty result means either nothing is stored or the id belongs to a
		          // different version code, and both cases trigger a new registration.
		          regid = getRegistrationId(this);

		          if (regid.isEmpty()) {
		              registerInBackground();
		          }
		      } else {
		          Log.i(TAG, "No valid Google Play Services APK found.");
		      }
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isPastPointOfNoReturn = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Application.ERROR_MESSAGE_ACTION);
		registerReceiver(receiver, filter);
		networkManager mgr = networkManager.getInstance(Application.getAppContext());
		// The manager's reachability receiver only hears connectivity changes while the activity
		// is in front, because onPause unregisters it.
		registerReceiver(mgr.getReachabilityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mgr.setKeepLoop(true);
		AppDelegate.myLog("resumingApp app");
		if(mWantedStat !=null)
		{
			AppDelegate.myLog("Reconnecting to stat");
			mgr.connectToStat(mWantedStat);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(receiver);
		networkManager mgr = networkManager.getInstance(Application.getAppContext());
		unregisterReceiver(mgr.getReachabilityReceiver());
		mgr.setKeepLoop(false);
		AppDelegate.myLog("pausing app");
		// Captured before connectBackToNet runs, so onResume can reconnect to the same stat.
		mWantedStat = mgr.getWantedStat();
		mgr.connectBackToNet();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d(TAG, "onCreateOptionsMenu()");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d(TAG, "onOptionsItemSelected()");
		// Handle action bar item clicks here.
		int itemID = item.getItemId();
		// The settings item is consumed with no action; any other item falls through to the
		// default handling.
		return itemID == R.id.action_settings ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Registered only between onResume and onPause, so error broadcasts sent while paused produce
	 * no dialog.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					String errorTitle = intent.getStringExtra(Application.ERROR_TITLE_EXTRA);
					int responseCode = intent.getIntExtra(Application.RESPONSE_CODE_EXTRA, -1);
					String responseReason = intent.getStringExtra(Application.RESPONSE_REASON_EXTRA);
					AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context);
					dialogbuilder.setTitle(errorTitle);
					// Codes of 300 or more are prefixed: for example, 404 with reason "Not Found"
					// shows "Error 404: Not Found". A missing code defaults to -1, so only the
					// reason is shown.
					String message = (responseCode >= 300) ? "Error " + responseCode + ": " + responseReason : responseReason;
					dialogbuilder.setMessage(message);
					dialogbuilder.setNegativeButton("OK", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();
						}
					});
					dialogbuilder.create().show();
				}
			});
		}
	};

	public boolean isPastPointOfNoReturn()
	{
		return isPastPointOfNoReturn;
	}

	public void setPastPointOfNoReturn(boolean isPastPointOfNoReturn)
	{
		this.isPastPointOfNoReturn = isPastPointOfNoReturn;
	}

	@Override
	public void onBackPressed()
	{
		if (!isPastPointOfNoReturn)
			super.onBackPressed();
	}
	
	/** Google Cloud Messaging Code*/
    /**
     * Substitute you own sender ID here. This is the project number you got
     * from the API Console.
     */
   String SENDER_ID = "YOUR_GCM_SENDER_ID";

   private GoogleCloudMessaging gcm;

   String regid;

   /**
    * Returns the stored id only when the version code saved with it equals the running one. For
    * example, an id stored under version 3 while running version 4 yields an empty string, and
    * onCreate then registers again.
    */
   private String getRegistrationId(Context context) {
		// retrieving the registration from SharedPref.
		SharedPreferences prefs = Application.getPreferences();
		String registrationId = prefs.getString(Application.getPrefKey(R.string.gcm_registration_id), "");
		if (registrationId.isEmpty())
		{
			Log.i(TAG, "Registration not found.");
			registrationId = "";
		}
		else
		{
			// checking for changes to app versionCode
			int registeredVersion = prefs.getInt(getString(R.string.gcm_app_version), Integer.MIN_VALUE);
			int currentVersion = getAppVersion();
			if (registeredVersion != currentVersion)
			{
				Log.i(TAG, "App version changed.");
				registrationId = "";
			}
		}
		return registrationId;
	}

   /**
    * Stores the registration ID and the app versionCode in the application's
    * {@code SharedPreferences}.
    *
    * @param regId registration ID
    */
   private void storeRegistrationId(String regId) {
       final SharedPreferences prefs = Application.getPreferences();
       int appVersion = getAppVersion();
       Log.i(TAG, "Saving regId on app version " + appVersion);
       SharedPreferences.Editor editor = prefs.edit();
       editor.putString(Application.getPrefKey(R.string.gcm_registration_id), regId);
       editor.putInt(Application.getPrefKey(R.string.gcm_app_version), appVersion);
       // commit writes synchronously, which fits here because the caller runs on the AsyncTask's
       // worker thread.
       editor.commit();
   }

   
   /**
    * Returns the installed package's version code, or 0 when the package lookup fails.
    */
   private int getAppVersion()
	{
	   int versionCode =0;
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
			return versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}

   private BroadcastReceiver gcmBroadcastReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent)
       {
           Bundle extras = intent.getExtras();
           if (extras != null)
           {
               GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
               String messageType = gcm.getMessageType(intent);
               if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                   if ("gcm".equals(messageType))
                   {
                       }
                   }
               }
           }
     
   };

   /**
    * Check the device to make sure it has the Google Play Services APK. If
    * it doesn't, display a dialog that allows users to download the APK from
    * the Google Play Store or enable it in the device's system settings.
    */
   private boolean checkPlayServices() {
       // For a recoverable error it shows the Play services resolution dialog with request code
       // 9000; otherwise it finishes the activity. Both paths return false, so onCreate skips
       // registration.
       int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
       if (resultCode != ConnectionResult.SUCCESS) {
           if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
               GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                       PLAY_SERVICES_RESOLUTION_REQUEST).show();
           } else {
               Log.i(TAG, "This device is not supported.");
               finish();
           }
           return false;
       }
       return true;
   }

   /**
    * Registers the application with GCM servers asynchronously.
    * <p>
    * Stores the registration ID and the app versionCode in the application's
    * shared preferences.
    */
   private void registerInBackground() {
       // gcm.register blocks on the network, so it runs on a worker thread. On an IOException
       // nothing is stored, and the next onCreate tries again.
       new AsyncTask<Void, Void, String>() {
           @Override
           protected String doInBackground(Void... params) {
               String msg = "";
               try {
                   if (gcm == null) {
                       gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                   }
                	   regid = gcm.register(SENDER_ID);
                	  
                       Log.d("GCM", "Regid: " + regid);
                   
                   
                   msg = "Device registered, registration ID=" + regid;

                   // Persist the regID - no need to register again.
                   SharedPreferences.Editor edit = Application.getPreferences().edit();
                   edit.putBoolean(Application.getPrefKey(R.string.gcm_registered), false);
                   edit.commit();
                   
           
                   // Saving the id together with the current version code lets later starts skip
                   // registration until the version changes.
                   storeRegistrationId(regid);
               } catch (IOException ex) {
                   msg = "Error :" + ex.getMessage();
               }
               return msg;
           }
       }.execute(null, null, null);
   }


   /**
    * Request code passed to the Play services error dialog.
    */
   private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
}
