/*
 * Sets up the toolbar and navigation drawer, applies the title and typeface for the language code
 * in AppClass, and schedules or cancels the daily 22:00 alarm from the saved "daily" preference.
 * On the first creation in the process it sends the user to StoryTabActivity for the current
 * language. The update menu item runs CheckCatalogVersion; its onPostExecute compares the server
 * version with the saved one. Depending on the saved AutoId choice and the connection type, it
 * then prompts, downloads at once, or reports that the catalog is current. DownloadCatalog saves
 * the catalog file under the external files directory with a progress dialog, records the new
 * version only when status is still "OK", and reopens StoryTabActivity. Both tasks hand results
 * back through activity fields rather than return values.
 */
package com.quavozo.tales;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.quavozo.tales.other.AlarmReceiver;
import com.quavozo.tales.other.AlertFragment;
import com.quavozo.tales.other.Constants;
import com.quavozo.tales.other.JSONParser;
import com.quavozo.tales.other.NavigationDrawerFragment;
import com.quavozo.tales.other.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Static, so it lasts across activity instances in the process: the first onCreate clears it
	 * and redirects, and later instances skip the redirect.
	 */
	public static boolean isLaunch = true;
	AppClass app;
	Context context;
	protected Toolbar toolbar;
	TextView toolbar_title;
	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	protected NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;
	protected DrawerLayout mDrawerLayout;
	/**
	 * Name of the preferences file that holds the catalog version, auto-update choice and
	 * notification flag.
	 */
	public static final String MyPREFERENCES = "AutoUpdate";
	public static final String version = "catalog_version";
	/**
	 * Auto-update choice read into radioId: 0 asks the user, 1 downloads on mobile or Wi-Fi, 2
	 * downloads only on Wi-Fi.
	 */
	public static final String auto_id = "AutoId";
	SharedPreferences sp;
	/**
	 * Filled by the background tasks and read later in their onPostExecute, so both tasks share
	 * and overwrite the same values.
	 */
	String status,catalogVersion,url,createURL,versionURL;
	JSONObject obj;
	/**
	 * Set to "manual" by the menu action; only then does an unchanged version show latestAlert.
	 */
	String checkStatus = "";
	String contentDisposition;
	String filename = null, type = null;
	private ProgressDialog pDialog;
	String path;
	String internetStatus;
	int radioId = 0;
	/**
	 * showNotification and dismissNotification use the same request code and receiver intent, so
	 * the PendingIntent built for cancel matches the one the alarm was set with.
	 */
	private static int REQUEST_CODE = 101;
	int dailyNotify;
	/**
	 * Preference key for the daily notification; a stored 1 keeps the alarm and any other value
	 * cancels it.
	 */
	public static final String daily_noti = "daily";
	Intent alarmIntent;
	PendingIntent pendingLocalIntent;
	int hour,minute,backMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		
		app = (AppClass) getApplication();
		context = this;
		
		// setup the actionbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		
		// Registered so updateAlert can build its dialog from app.getContext(), which is the
		// activity that last ran onCreate.
		app.setContext(context);
		
		// Typeface and title follow the language code: the default typeface for "eng", the
		// shruti.ttf asset for "guj", and the hin.ttf asset otherwise.
		if (app.getSelect().equals("eng")) {
			toolbar_title.setTypeface(Typeface.DEFAULT);
			toolbar_title.setText(getResources().getString(R.string.name1));

		} else if (app.getSelect().equals("guj")) {
			toolbar_title.setTypeface(Typeface.createFromAsset(getAssets(),
					"shruti.ttf"));
			toolbar_title.setText(getResources().getString(R.string.name2));
		} else {
			toolbar_title.setTypeface(Typeface.createFromAsset(getAssets(),
					"hin.ttf"));
			toolbar_title.setText(getResources().getString(R.string.name3));
		}
		
		setSupportActionBar(toolbar);
		// hide the default title
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		sp = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
		
		// check if initial setting already there or not
		if (sp.contains(daily_noti))
		{
			dailyNotify = sp.getInt(daily_noti, 0);
			
			if (dailyNotify == 1)
			{
				showNotification();
			}
			else
			{
				dismissNotification();
			}
		}
		else // for first time default app pref set
		{
			// No stored preference yet, so the alarm is enabled by default.
			showNotification();
		}
		
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
		mTitle = getTitle();
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Only the first instance redirects; openActivity then finishes this activity, and the new
		// StoryTabActivity instance sees isLaunch false and stays.
		if (isLaunch) {
			isLaunch = false;
			if (app.getSelect().equals("eng")) {
				openActivity(0);

			} else if (app.getSelect().equals("guj")) {
				openActivity(1);
			} else {
				openActivity(2);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Positions 3 and 4 open Settings and MyLibrary on top of this activity; every other
		// position goes to openActivity.
		if (position == 3) {
			// Settings
			Intent i = new Intent(context, Settings.class);
			startActivity(i);
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
					
		} else if (position == 4) {
			// My library
			Intent i = new Intent(context, MyLibrary.class);
			startActivity(i);
			overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		} else {
			openActivity(position);
		}
	}

	/*
	 * Open activity as per language selection
	 */
	private void openActivity(int position) {
		// Positions 0–2 set the language; any other position keeps the current code but still
		// restarts StoryTabActivity.
		switch (position) {
		case 0:
			app.setSelect("eng");
			break;

		case 1:
			app.setSelect("guj");
			break;

		case 2:
			app.setSelect("hin");
			break;

		default:
			break;
		}

		Intent i = new Intent(context, StoryTabActivity.class);
		// CLEAR_TOP removes activities above an existing StoryTabActivity, and finish() keeps this
		// instance off the back stack.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mNavigationDrawerFragment.getDrawerToggle().syncState();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Every resumed instance sets backMode to 1, so onBackPressed shows AlertFragment unless
		// the drawer is open.
		backMode = 1;
	}

	private void latestAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				"You have already latest update. "
				+ "We will keep informing you for next update.")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 *  choice == 1 --> download the catalog if an internet connection is available.
	 *  choice == 2 --> ask the user to update through the update alert.
	 */
	private void requestUpdateCatalog(int choice)
	{
		// Choice 1 reads internetStatus, which onOptionsItemSelected sets before starting
		// CheckCatalogVersion; it must be set before this runs.
		if (choice == 1)
		{
			if (internetStatus.equals(Constants.NO_INTERNET)) {
				app.showToast("No Internet connection");
			} else {	
				new DownloadCatalog().execute();
			}
		}
		else if (choice == 2)
		{
			updateAlert();
		}
	}

	private void updateAlert() {
	
		// Built from the context stored in AppClass rather than this, so it appears on whichever
		// activity registered last.
		AlertDialog alertDialog = new AlertDialog.Builder(
				app.getContext()).create();

		// Setting Dialog Title
		alertDialog.setTitle("Update Available");

		// Setting Dialog Message
		alertDialog
				.setMessage("We have new amazing stories."
						+ " Please update to the latest version.");    
		alertDialog.setCancelable(false);

		// Setting Positive "Update" Button
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				"Update", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DownloadCatalog().execute();

					}
				});
		
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				"Ignore", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	@Override
	protected void onDestroy() {
		/*
		 * Dismiss Progress Dialog.
		 */
		dismissProgressDialog();
		super.onDestroy();
	}
	
	private void dismissProgressDialog() {
		//Dismiss Progress Dialog
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
			}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mNavigationDrawerFragment.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Ask the mNavigationDrawerFragment to update the DrawerToggle
		if (mNavigationDrawerFragment.getDrawerToggle().onOptionsItemSelected(
				item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.update_data:

			// A missing preference counts as 0, so the user is prompted before any automatic
			// download.
			if (sp.contains(auto_id)) {
				radioId = sp.getInt(auto_id, 0);
			} else {
				radioId = 0;
			}
			internetStatus = NetworkUtil.getConnectivityStatusString(context);
			if (internetStatus.equals(Constants.NO_INTERNET)) {
				alert("You don't seem to have an active internet connection."
						+ "\nPlease check your connection and try again.");
			} else {
				app.showToast("Please wait a moment");
				// "manual" arrives as args[0] in doInBackground and makes an unchanged version
				// show latestAlert.
				new CheckCatalogVersion().execute("manual");
			}

			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}


	protected void alert(String msg){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	@Override
	public void onBackPressed() {   
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			mNavigationDrawerFragment.closeDrawer();
		} else if (backMode == 1) {
			AlertFragment alert = new AlertFragment();
			alert.show(getSupportFragmentManager(), null);
		} else {
			super.onBackPressed();
		}
	}
	
private void showNotification()
{
    //Set the daily alarm to trigger at the next 22:00
    Calendar updateTime = Calendar.getInstance();
    updateTime.set(Calendar.HOUR_OF_DAY, 22);
    updateTime.set(Calendar.MINUTE,0);
    updateTime.set(Calendar.SECOND,0);
    // If 22:00 has already passed today, the first trigger moves to tomorrow: at 23:15 it fires at
    // 22:00 next day, at 21:00 it fires the same evening.
    if (updateTime.before(Calendar.getInstance()))
    	updateTime.add(Calendar.DATE, 1);

    alarmIntent = new Intent(this, AlarmReceiver.class);
    
    pendingLocalIntent = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE, alarmIntent, 0);

    //Get the AlarmManager Service
    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
    // Wakes the device at the first trigger time, then repeats at a one-day interval from it.
    am.setRepeating(AlarmManager.RTC_WAKEUP,
    		updateTime.getTimeInMillis(),
    		AlarmManager.INTERVAL_DAY, pendingLocalIntent);
}

private void dismissNotification()
{
	alarmIntent = new Intent(this, AlarmReceiver.class);
	// Rebuilds an equivalent PendingIntent (same receiver, request code and flags) so cancel finds
	// the alarm set by showNotification.
	pendingLocalIntent = PendingIntent.getBroadcast(getApplicationContext(), REQUEST_CODE, alarmIntent, 0);
	AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	am.cancel(pendingLocalIntent);
}

/*
 *  Check current Catalog version with server side version.
 */
private class CheckCatalogVersion extends AsyncTask<String, String, String> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Built on the UI thread before doInBackground reads the field.
		versionURL = app.getMainUrl() + "story&task=getVersion";
	}

	/**
	 * getting the catalog version from url
	 * */
	@Override
	protected String doInBackground(String... args) {
		
		checkStatus = args[0];
		JSONParser jParser = new JSONParser();

		// getting JSON string from URL
		JSONObject jObject = jParser.getJSONFromUrl(versionURL);

		try {
			status = jObject.getString("status");

			// getting data array
			JSONArray result = jObject.getJSONArray("data");

			// Only the first entry of the data array is used; on a JSONException the fields keep
			// whatever earlier values they held.
			obj = result.getJSONObject(0);
			catalogVersion = obj.getString("version");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Results travel through status, obj and catalogVersion, not through the return value.
		return null;
	}

	/**
	 * After completing background task
	 * **/
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	
		// No saved version means no catalog has been downloaded yet, so it downloads without
		// asking, if online.
		if (sp.contains(version))
		{			
			// A matching version does nothing on automatic checks; only a manual check tells the
			// user.
			if (sp.getString(version, null).equals(catalogVersion))
			{
				if (checkStatus.equals("manual"))
				{
					latestAlert();
				}
			}
			else
			{
				// With radioId 2 on a mobile connection, or any value other than 0–2, nothing
				// happens: no prompt and no download.
				if (radioId == 0) {
					requestUpdateCatalog(2);
				} else {
					if (radioId == 1) {
						if (internetStatus.equals(Constants.MOBILE)
								|| internetStatus.equals(Constants.WIFI)) {
							requestUpdateCatalog(1);
						}
					}
					if (radioId == 2) {
						if (internetStatus.equals(Constants.WIFI)) {
							requestUpdateCatalog(1);
						}
					}

				}
			}
		}
		else
		{	// for first time default app pref set
			requestUpdateCatalog(1);	
		}
	}
}

/**
 * Background Async Task to download the latest catalog file
 * */
private class DownloadCatalog extends AsyncTask<String, String, String> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		//Screen remains ON until user update catalog version 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Same request as the version check; its response also carries the catalog_file address
		// used below.
		createURL = app.getMainUrl() + "story&task=getVersion";
		// Passed to guessFileName as the content disposition when deriving the local file name.
		contentDisposition = "attachment";
		// Showing progress dialog before sending http request
		pDialog = new ProgressDialog(context);
		pDialog.setMessage("Downloading content. Please wait a moment..");
		pDialog.setIndeterminate(false);
		// Maximum of 100 matches the percentage values sent by publishProgress.
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
	}

	/**
	 * getting the catalog file from url
	 * */
	@Override
	protected String doInBackground(String... args) {
		JSONParser jParser = new JSONParser();

		// getting JSON string from URL
		JSONObject jObject = jParser.getJSONFromUrl(createURL);

		try {			
			status = jObject.getString("status");

			// getting data array
			JSONArray result = jObject.getJSONArray("data");

			obj = result.getJSONObject(0);
			catalogVersion = obj.getString("version");
			url = obj.getString("catalog_file");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The file is fetched only when the server reports status "OK"; otherwise onPostExecute
		// just reopens StoryTabActivity.
		if (status.equals("OK")){
		
			// With no extension, type keeps its previous value, which is null before any earlier
			// download.
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);
			if (extension != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				type = mime.getMimeTypeFromExtension(extension);
			}

			// Derives the local file name from the URL, the "attachment" disposition and the MIME
			// type.
			filename = URLUtil.guessFileName(url,
					contentDisposition, type);

			try {
				URL catalog = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) catalog
						.openConnection();
				urlConnection.connect();
				
				 // Root of the app's external files directory, created if absent; a file with the
				 // same name is overwritten.
				 File dir = new File(context.getExternalFilesDir(null),"");
                 if(!dir.exists()) {
                    dir.mkdir(); 
                     }
              File file = new File(dir,filename);
                 FileOutputStream f = new FileOutputStream(file);

               InputStream in = urlConnection.getInputStream();

				// The download loop stops when read returns -1 at end of stream.
				int totalSize = urlConnection.getContentLength();
				int downloadedSize = 0;

				byte[] buffer = new byte[1024];
				int bufferLength = 0; 

				while ((bufferLength = in.read(buffer)) > 0) {
					f.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					// content length is unknown (-1) or zero for some responses
					if (totalSize > 0) {
						// Integer percentage: 512000 of 1024000 bytes gives 51200000 / 1024000 =
						// 50.
						int progress = downloadedSize * 100 / totalSize;
						publishProgress("" + progress);
					}
				}
				
				f.close();
				in.close();
				urlConnection.disconnect();

			} catch (IOException e) {
				e.printStackTrace();
				// the catalog is incomplete, so its version is not saved
				status = "ERROR";
			}
		} 
		return null;
	}

	/**
	 * Updating progress bar
	 * */
	@Override
	protected void onProgressUpdate(String... progress) {
		// setting progress percentage
		super.onProgressUpdate(progress);
		// Progress travels as a string and is parsed back to int for the bar.
		pDialog.setProgress(Integer.parseInt(progress[0]));
	}

	/**
	 * After completing background task Dismiss the progress dialog
	 * **/
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		dismissProgressDialog();

			// The version is saved only after a complete download, so a failed one leaves the old
			// version and the next check offers the update again.
			if (status.equals("OK")){
			SharedPreferences.Editor editor = sp.edit();
		    editor.putString(version, catalogVersion);
		    editor.commit();
			}
			// Reopened whether or not the download succeeded.
			Intent i = new Intent(context, StoryTabActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		
	}
}
}
