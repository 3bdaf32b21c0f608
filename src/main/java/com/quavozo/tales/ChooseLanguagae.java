/*
 * Lets the user pick a story language once a catalog has been downloaded, and keeps that catalog
 * current. onCreate reads the saved update mode from the "AutoUpdate" preferences and, when a
 * connection exists, starts CheckCatalogVersion. Its result goes through requestUpdateCatalog,
 * which either downloads at once, asks the user through updateAlert, or does nothing.
 * DownloadCatalog streams the catalog file into app storage behind a progress dialog and stores
 * the new version string when its status stays "OK". onSelect will not continue until some version
 * is stored; it then sets the language on the application object and opens BaseActivity.
 */
package com.quavozo.tales;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quavozo.tales.other.Constants;
import com.quavozo.tales.other.JSONParser;
import com.quavozo.tales.other.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLanguagae extends ActionBarActivity
{
	/**
	 * Written by whichever background task ran last and read in its onPostExecute, so both tasks
	 * share these values.
	 */
	String versionURL, status;
	JSONObject obj;
	AppClass app;
	Context context;
	String catalogVersion;
	private ProgressDialog pDialog;
	/**
	 * Update mode, as read in CheckCatalogVersion.onPostExecute: 0 asks before updating, 1 updates
	 * on mobile or wifi, 2 updates on wifi only.
	 */
	int radioId = 0;
	Button english, gujarati, hindi;
	AdView mAdView;
	AdRequest adRequest;
	public static final String MyPREFERENCES = "AutoUpdate";
	public static final String auto_id = "AutoId";
	public static final String version = "catalog_version";
	public static final String daily_noti = "daily";
	public static final String hr = "hour";
	SharedPreferences sp;
	/**
	 * Filled in by DownloadCatalog just before and during the download.
	 */
	String url, filename = null, type = null, contentDisposition, createURL, path;
	private Toolbar toolbar;
	TextView toolbar_title;
	String checkStatus = "";
	public static final String min = "minute";
	/**
	 * Captured once in onCreate and never refreshed, so later checks see the connection state from
	 * when the activity was created.
	 */
	String internetStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_lang);
		context = this;
		app = (AppClass) getApplication();
		app.setContext(context);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		toolbar.setLogo(R.drawable.ic_launcher);
		toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		toolbar_title.setPadding(5, 0, 0, 0);

		toolbar_title.setText(getResources().getString(R.string.app_name));
		english = (Button) findViewById(R.id.button1);
		gujarati = (Button) findViewById(R.id.button2);
		hindi = (Button) findViewById(R.id.button3);
		mAdView = (AdView) findViewById(R.id.adView);

		Typeface gujaratiFont = Typeface.createFromAsset(getAssets(), "shruti.ttf");
		gujarati.setTypeface(gujaratiFont);
		gujarati.setText(getResources().getString(R.string.guj));

		Typeface hindiFont = Typeface.createFromAsset(getAssets(), "hin.ttf");
		hindi.setTypeface(hindiFont);
		hindi.setText(getResources().getString(R.string.hin));

		sp = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
		if (sp.contains(auto_id))
			radioId = sp.getInt(auto_id, 0);
		else
			radioId = 0;

		internetStatus = NetworkUtil.getConnectivityStatusString(context);

		// The version check runs only when some connection is reported.
		if (!internetStatus.equals(Constants.NO_INTERNET))
			new CheckCatalogVersion().execute("auto");

		// Warns only on a first run with no stored catalog while offline; with a stored catalog
		// the offline user can go on.
		if (!sp.contains(version) && internetStatus.equals(Constants.NO_INTERNET))
			alert("You don't seem to have an active internet connection.\nPlease check your connection and try again.");

		// Ads load only on API levels above FROYO.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
	}

	protected void alert(String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Choice 1 downloads directly if online, choice 2 asks first; any other value does nothing.
	 */
	private void requestUpdateCatalog(int choice)
	{
		if (choice == 1)
		{
			if (internetStatus.equals(Constants.NO_INTERNET))
				alert("You don't seem to have an active internet connection.\nPlease check your connection and try again.");
			else
			new DownloadCatalog().execute();
		}
		else if (choice == 2)
			updateAlert();
	}

	private void updateAlert()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(app.getContext()).create();
		alertDialog.setTitle("Update Available");
		alertDialog.setMessage("We have new amazing stories. Please update to the latest version.");
		alertDialog.setCancelable(true);
		// Back can still close the dialog, but a touch outside it cannot.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				new DownloadCatalog().execute();
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ignore", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	private class CheckCatalogVersion extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Built on the UI thread before doInBackground reads it.
			versionURL = app.getMainUrl() + "story&task=getVersion";
		}

		@Override
		protected String doInBackground(String... params)
		{
			checkStatus = params[0];
			JSONParser jParser = new JSONParser();

			JSONObject jObject = jParser.getJSONFromUrl(versionURL);
			try
			{
				status = jObject.getString("status");
				JSONArray result = jObject.getJSONArray("data");
				// Only the first entry of "data" is used.
				obj = result.getJSONObject(0);
				catalogVersion = obj.getString("version");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Example: stored "3", server "4", mode 1 on WIFI downloads; mode 2 on MOBILE does
			// nothing; mode 0 prompts. With no stored version the catalog downloads whatever the
			// mode.
			if (sp.contains(version))
			{
				// Plain string comparison, so any difference (not only a higher number) counts as
				// an update.
				if (!sp.getString(version, null).equals(catalogVersion))
				{
					if (radioId == 0)
						requestUpdateCatalog(2);
					else
					{
						if (radioId == 1 && (internetStatus.equals(Constants.MOBILE) || internetStatus.equals(Constants.WIFI)))
							requestUpdateCatalog(1);
						if (radioId == 2 && (internetStatus.equals(Constants.WIFI)))
							requestUpdateCatalog(1);
					}
				}
			}
			else
				requestUpdateCatalog(1);
		}
	}

	private class DownloadCatalog extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Keeps the screen awake so the download is not interrupted by the device sleeping.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Same endpoint as the version check; its entry also carries "catalog_file", the
			// download URL.
			createURL = app.getMainUrl() + "story&task=getVersion";
			// Passed to guessFileName so the saved name is derived as for an attachment.
			contentDisposition = "attachment";
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Downloading content. Please wait a moment..");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The user cannot dismiss the dialog while the file is being written.
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			JSONParser jParser = new JSONParser();

			JSONObject jObject = jParser.getJSONFromUrl(createURL);
			try
			{
				status = jObject.getString("status");
				JSONArray result = jObject.getJSONArray("data");
				obj = result.getJSONObject(0);
				catalogVersion = obj.getString("version");
				url = obj.getString("catalog_file");

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// The download happens only when the server reports "OK".
			if (status.equals("OK"))
			{
				// The MIME type found from the URL extension helps guessFileName choose a name and
				// suffix.
				String extension = MimeTypeMap.getFileExtensionFromUrl(url);
				if (extension != null)
				{
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					type = mime.getMimeTypeFromExtension(extension);
				}
				filename = URLUtil.guessFileName(url, contentDisposition, type);
				try
				{
					URL catalog = new URL(url);
					HttpURLConnection urlConnection = (HttpURLConnection) catalog.openConnection();
					urlConnection.connect();

					// Saves into the app's external files directory, creating it when absent.
					File storage = new File(context.getExternalFilesDir(null), "");
					if (!storage.exists())
						storage.mkdir();

					// A later download with the same name overwrites the earlier file.
					File file = new File(storage, filename);
					FileOutputStream fileOutput = new FileOutputStream(file);
					InputStream inputStream = urlConnection.getInputStream();
					int totalSize = urlConnection.getContentLength();
					int downloadedSize = 0;
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// Copies 1024 bytes at a time until read returns no more data.
					while ((bufferLength = inputStream.read(buffer)) > 0)
					{
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						// Percentage of the reported length; for example 51200 of 102400 bytes
						// gives 50.
						int progress = (downloadedSize * 100) / totalSize;
						publishProgress("" + progress);
					}
					fileOutput.close();
					inputStream.close();
					urlConnection.disconnect();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// Marking "ERROR" stops onPostExecute from recording the new version, so the
					// next check retries.
					status = "ERROR";
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
			// Progress arrives as a string and is parsed back to an int for the dialog.
			pDialog.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			dismissProgressDialog();
			// Storing the version is what later lets onSelect proceed.
			if (status.equals("OK"))
			{
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(version, catalogVersion);
				editor.commit();
			}
		}
	}

	public void onSelect(View v)
	{
		// A stored version is the sign that a catalog download finished.
		if (!sp.contains(version))
			alert("Please active your internet connection and download data content.");
		else
		{
			// button1 is English, button2 Gujarati, and any other view falls through to Hindi.
			if (v.getId() == R.id.button1)
				app.setSelect(Constants.LANG_ENGLISH);
			else if (v.getId() == R.id.button2)
				app.setSelect(Constants.LANG_GUJARATI);
			else
				app.setSelect(Constants.LANG_HINDI);
			
			Intent intent = new Intent(context, BaseActivity.class);
			startActivity(intent);
			// Finishing removes this screen, so Back from BaseActivity does not return here.
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Closes a dialog still showing so it is not left attached to a destroyed activity.
		dismissProgressDialog();
		super.onDestroy();
	}

	private void dismissProgressDialog()
	{
		// pDialog is null until a download has started.
		if (pDialog != null)
		{
			if (pDialog.isShowing())
			{
				pDialog.dismiss();
			}
		}
	}
}
