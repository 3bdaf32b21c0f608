/*
 * Downloads a story the device lacks and then hands it to the player. onCreate reads the story
 * name and the "sound" extra from the intent, but the story id and language from AppClass, and
 * picks the title font by language. onGetStory checks the network first, then, for the two priced
 * stories, ownership or a completed purchase, before it starts DownloadStory. That task fetches
 * the story record and saves each listed file in the story's folder while a horizontal bar
 * advances. On success it records the story in DatabaseHelper, opens XMLParser and closes this
 * screen.
 */
package com.quavozo.tales;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.google.analytics.tracking.android.EasyTracker;
import com.quavozo.tales.other.Constants;
import com.quavozo.tales.other.DatabaseHelper;
import com.quavozo.tales.other.Download;
import com.quavozo.tales.other.JSONParser;
import com.quavozo.tales.other.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a story that is not on the device yet. With "sound" = "no" it downloads the story files
 * and the selected language's sound into <external files>/<story id>/, with "yes" only the sound;
 * then it records the story and plays it. Paid stories download only once bought.
 */
public class StoryDet extends ActionBarActivity
{
	AppClass app;
	Context context;
	/**
	 * storyURL is built in onPreExecute and price is set in doInBackground; both are read later in
	 * the same DownloadStory run, so each new run overwrites them.
	 */
	String name, sound, storyId, language, storyURL, price;
	private ProgressDialog pDialog;
	private Toolbar toolbar;
	TextView toolbar_title, storyName;
	DatabaseHelper helper;
	InAppBilling billing;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.story_det);
		context = this;
		app = (AppClass) getApplication();
		name = getIntent().getStringExtra("name");
		sound = getIntent().getStringExtra("sound");
		storyId = app.getStoryId();
		language = app.getSelect();
		helper = new DatabaseHelper(context);
		billing = new InAppBilling(context, Constants.base64EncodedPublicKey);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		toolbar_title.setText(getResources().getString(R.string.app_name));

		storyName = (TextView) findViewById(R.id.storyName);
		// English keeps the default face, Gujarati uses shruti.ttf, and every other language falls
		// through to hin.ttf.
		if (language.equals(Constants.LANG_ENGLISH))
			storyName.setTypeface(Typeface.DEFAULT);
		else if (language.equals(Constants.LANG_GUJARATI))
			storyName.setTypeface(Typeface.createFromAsset(getAssets(), "shruti.ttf"));
		else
			storyName.setTypeface(Typeface.createFromAsset(getAssets(), "hin.ttf"));
		storyName.setText(name);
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

	public void onGetStory(View v)
	{
		String item = null;
		if (storyId.equals(Constants.ANT_GRASSHOPPER))
			item = Constants.ITEM_ANT_GRASSHOPPER;
		else if (storyId.equals(Constants.MONKEY_CROCODILE))
			item = Constants.ITEM_MONKEY_CROCODILE;

		// The connectivity check comes first, so with no network neither a purchase nor a download
		// starts. A null item marks a story with no purchase item, which downloads at once; an
		// owned item also skips the purchase flow.
		if (NetworkUtil.getConnectivityStatusString(context).equals(Constants.NO_INTERNET))
			alert("You don't seem to have an active internet connection.\nPlease check your connection and try again.");
		else if (item == null || billing.isOwned(item))
			new DownloadStory().execute();
		else
			billing.purchase(this, item, new InAppBilling.OnPurchaseFinishedListener()
			{
				@Override
				public void onPurchaseFinished(String item, boolean success)
				{
					if (success)
						new DownloadStory().execute();
					else
						alert("The purchase was not completed, so the story was not downloaded.");
				}
			});
	}

	private void alert(String msg)
	{
		new AlertDialog.Builder(context).setMessage(msg).setNegativeButton("OK", null).show();
	}

	private class DownloadStory extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Built on the UI thread before doInBackground reads it, from the story id and
			// language set in onCreate.
			storyURL = app.getMainUrl() + "story&task=getStory&story_id=" + storyId + "&language=" + language;
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Downloading story. Please wait a moment..");
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses the
			// dialog, on success or failure.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			JSONObject jObject = new JSONParser().getJSONFromUrl(storyURL);
			try
			{
				// JSONParser answers an unreadable URL or a non-JSON reply with status ERROR and
				// no data, so this check returns null before data is touched.
				if (!jObject.getString("status").equals("OK"))
					return null;
				// Only the first element of data is used.
				JSONObject obj = jObject.getJSONArray("data").getJSONObject(0);
				price = obj.getString("story_price");
				File dir = new File(context.getExternalFilesDir(null), storyId);
				dir.mkdirs();
				List<String> files = new ArrayList<String>();
				// Any sound value other than "no" fetches the sound file alone.
				if (sound.equals("no"))
				{
					files.add(obj.getString("xml_file"));
					files.add(obj.getString("image_file"));
					files.add(obj.getString("icon_file"));
				}
				files.add(obj.getString("sound_file"));
				for (int n = 0; n < files.size(); n++)
				{
					download(files.get(n), dir);
					// Percent done after file n+1, multiplied before dividing so the integer
					// result stays exact: with four files the bar reads 25, 50, 75 and 100; with
					// one file it goes straight to 100.
					publishProgress("" + (n + 1) * 100 / files.size());
				}
				return "OK";
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Reached after a JSON or IO failure; files already written to the folder are left in
			// place.
			return null;
		}

		private void download(String fileUrl, File dir) throws IOException
		{
			InputStream in = new URL(fileUrl).openStream();
			// The saved name is the URL's last path segment, so a URL ending in /idata.dat is
			// stored as idata.dat inside dir, and two URLs with the same last segment write to the
			// same file.
			FileOutputStream out = new FileOutputStream(new File(dir, Uri.parse(fileUrl).getLastPathSegment()));
			IOUtils.copy(in, out);
			out.close();
			in.close();
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
			// Each value is the integer string passed to publishProgress.
			pDialog.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pDialog.dismiss();
			if (result == null)
			{
				alert("The story could not be downloaded. Please try again.");
				return;
			}
			// The download status and the story row are written before XMLParser starts, and
			// finish removes this screen so that back from the player skips it.
			helper.downloadStatus(new Download(storyId, "downloaded"));
			helper.addStory(new Story(storyId, name, price, language));
			Intent i = new Intent(context, XMLParser.class);
			i.putExtra("lang", "no");
			startActivity(i);
			finish();
		}
	}
}
