/*
 * An activity that lists the stories recorded in the database as downloaded, in a grid placed
 * inside the drawer layout inherited from BaseActivity. onCreate reads all stories from
 * DatabaseHelper. If there are any, GetDownloadedStory turns each into a map of id, name, price,
 * language and icon path, and CustomAdapter renders them using the font for each story's own
 * language. Tapping a cell stores the story id on the application object and opens XMLParser with
 * that story's language. Home and back both leave with the reverse slide animation.
 */
package com.quavozo.tales;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.quavozo.tales.other.Constants;
import com.quavozo.tales.other.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MyLibrary extends BaseActivity
{
	DatabaseHelper helper;
	GridView grid;
	private TextView toolbar_title;
	ArrayList<HashMap<String, String>> arraylist;
	Context context;
	FileInputStream fis;
	ZipInputStream zis = null;
	ZipEntry ze = null;
	List<Story> storyList = new ArrayList<Story>();

	/**
	 * Keys of each row map built by GetDownloadedStory and read by CustomAdapter.
	 */
	static String ID = "id", NAME = "name", IMAGE = "image", PRICE = "price",
			LANGUAGE = "language";
	TextView noData;
	View rootView;
	String language;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Inflated without a parent and added to the drawer layout at index 0 at the end of
		// onCreate, so it sits beneath the drawer's other children.
		rootView = getLayoutInflater().inflate(R.layout.my_library, null,
				false);
		grid = (GridView) rootView.findViewById(R.id.gridView1);
		noData = (TextView) rootView.findViewById(R.id.noData);
		context = this;
		setSupportActionBar(toolbar);
		toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		toolbar_title.setTypeface(Typeface.DEFAULT);
		toolbar_title.setText("My Library");
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (metrics.widthPixels <= 480)
		{
			grid.setNumColumns(2);
		} else
		{
			grid.setNumColumns(3);
		}

		helper = new DatabaseHelper(context);
		// The database read happens on the main thread; the background task only builds maps from
		// this list.
		storyList = helper.getAllStories();
		// With no stored stories, the no-download text is shown and no task is started.
		if (storyList.size() > 0)
		{
			noData.setVisibility(View.GONE);
			new GetDownloadedStory().execute();
		} else
		{
			noData.setText(getResources().getString(R.string.noDownload));
			noData.setVisibility(View.VISIBLE);
		}

		mDrawerLayout.addView(rootView, 0);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The home button becomes an up arrow in onPostCreate; pressing it finishes with the
			// reverse slide, then the call falls through to super.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.pull_in_left,
						R.anim.push_out_right);
				break;
			default:
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Disabling the drawer indicator lets the toolbar show the up arrow in place of the drawer
		// icon.
		mNavigationDrawerFragment.getDrawerToggle().setDrawerIndicatorEnabled(
				false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	private class GetDownloadedStory extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The grid stays hidden until onPostExecute sets the adapter.
			grid.setVisibility(View.GONE);
			// Created on the UI thread before doInBackground appends to it.
			arraylist = new ArrayList<HashMap<String, String>>();
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			for (Story st : storyList)
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(ID, st.getStId());
				map.put(NAME, st.getStTitle());
				map.put(PRICE, st.getStPrice());
				map.put(LANGUAGE, st.getStLanguage());
				// Icon path built as externalFilesDir/id/id_icon.png, e.g. id "12" gives
				// .../12/12_icon.png; whether the file exists is not checked here.
				map.put(IMAGE, new File(context.getExternalFilesDir(null) + "/"
						+ st.getStId() + "/" + st.getStId() + "_icon.png")
						.toString());
				arraylist.add(map);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused)
		{
			super.onPostExecute(unused);
			grid.setVisibility(View.VISIBLE);
			grid.setAdapter(new CustomAdapter(MyLibrary.this, arraylist));
		}
	}

	private class CustomAdapter extends BaseAdapter
	{

		ArrayList<HashMap<String, String>> data;

		Context context;
		LayoutInflater mInflater;
		HashMap<String, String> row = new HashMap<String, String>();

		public CustomAdapter(Context _context,
				ArrayList<HashMap<String, String>> _data)
		{
			context = _context;
			data = _data;
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			ViewHolder mHolder;
			if (convertView == null)
			{
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = mInflater.inflate(R.layout.grid_item, parent,
						false);
				mHolder = new ViewHolder();
				mHolder.tv = (TextView) convertView.findViewById(R.id.tv);
				mHolder.img = (ImageView) convertView.findViewById(R.id.iv);
				mHolder.price = (TextView) convertView.findViewById(R.id.price);
				convertView.setTag(mHolder);
			} else
			{
				mHolder = (ViewHolder) convertView.getTag();
			}

			row = data.get(position);
			// The font follows each row's stored language rather than the current selection; the
			// activity-level language field is overwritten for every cell drawn.
			language = row.get(LANGUAGE);
			Typeface tf;
			if (language.equals(Constants.LANG_ENGLISH))
			{
				tf = Typeface.DEFAULT;
			} else if (language.equals(Constants.LANG_GUJARATI))
			{
				tf = Typeface.createFromAsset(getAssets(),
						"shruti.ttf");
			} else
			{
				tf = Typeface.createFromAsset(getAssets(),
						"hin.ttf");
			}
			mHolder.tv.setTypeface(tf);

			mHolder.tv.setText(row.get(NAME));

			// A price of "0" shows "Free"; any other value is shown as stored, with no currency
			// prefix.
			if (row.get(PRICE).equals("0"))
			{
				mHolder.price.setText("Free");
			} else
			{
				mHolder.price.setText(row.get(PRICE));
			}

			mHolder.img.setImageURI(Uri.parse(row.get(IMAGE)));

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The row is read again at click time because getView for other cells
					// overwrites the shared row field.
					row = data.get(position);
					language = row.get(LANGUAGE);
					app.setStoryId(row.get(ID));
					Intent i = new Intent(context,
							XMLParser.class);
					// Passes the story's stored language as the "lang" extra.
					i.putExtra("lang", language);
					startActivity(i);
					overridePendingTransition(R.anim.pull_in_right,
							R.anim.push_out_left);
				}
			});

			return convertView;
		}

		private class ViewHolder
		{
			private TextView tv, price;
			private ImageView img;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// backMode, inherited from BaseActivity, is set to 2 every time this activity resumes.
		backMode = 2;
	}
}
