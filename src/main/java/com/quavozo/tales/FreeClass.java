/*
 * A fragment that shows a grid of stories read from a zipped catalog in the app's external files
 * directory, with a banner ad below or above it. onCreateView wires up the views and starts
 * LoadStoryGrid. On a background thread, that task finds the XML entry for the selected language
 * and turns each p1 element into a map of id, name, price, database count and a thumbnail string.
 * It then hands the list to CustomAdapter on the UI thread. The task, the adapter and the click
 * handler share fragment fields such as arraylist, dataAvail, count and priceTag instead of
 * passing values. Tapping a cell stores the story id on the application object and opens XMLParser
 * or StoryDet, depending on the count and on whether a per-language data file exists.
 */
package com.quavozo.tales;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quavozo.tales.other.Constants;
import com.quavozo.tales.other.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FreeClass extends Fragment
{
	DatabaseHelper helper;
	AdView mAdView;
	AdRequest adRequest;
	GridView grid;
	FragmentActivity fa;
	AppClass app;
	FileInputStream fis, fis2;
	/**
	 * The catalog is opened two ways: zis walks the entry names, and zip reads the content of the
	 * matching entry.
	 */
	ZipFile zip = null;
	ZipInputStream zis2 = null;
	InputStream in;
	ProgressDialog progress;
	/**
	 * Filled by LoadStoryGrid on the background thread and read by CustomAdapter only after
	 * onPostExecute sets it on the grid.
	 */
	ArrayList<HashMap<String, String>> arraylist;

	/**
	 * Keys of each row map; ID and NAME also double as the XML attribute names read from each p1
	 * element.
	 */
	static String ID = "id", NAME = "name", COUNT = "count", IMAGE = "image",
			PRICE = "price";

	String id, name, thumb, price, langValue, priceTag, xmlKey;
	double round;
	/**
	 * Stays false unless a matching entry with at least one p1 element is parsed, so a missing
	 * catalog or a parse failure shows the no-story text.
	 */
	boolean dataAvail;
	int count;
	TextView noData;
	ZipInputStream zis = null;
	ZipEntry ze = null, ze2 = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frag_free, container, false);
		fa = getActivity();
		app = (AppClass) fa.getApplicationContext();
		grid = (GridView) rootView.findViewById(R.id.gridView1);
		noData = (TextView) rootView.findViewById(R.id.noData);
		mAdView = (AdView) rootView.findViewById(R.id.adView);

		DisplayMetrics metrics = new DisplayMetrics();
		fa.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Screens up to 480 pixels wide get two columns, e.g. 480 gives 2 and 720 gives 3.
		if (metrics.widthPixels <= 480)
		{
			grid.setNumColumns(2);
		} else
		{
			grid.setNumColumns(3);
		}

		// Ads are requested only on API levels above FROYO.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					super.onAdLoaded();
					// Raises the banner above the grid once an ad has loaded so it is not hidden
					// behind it.
					mAdView.bringToFront();
				}
			});
		}

		helper = new DatabaseHelper(fa);
		// Started after helper is created because doInBackground calls helper.getCount for every
		// story.
		new LoadStoryGrid().execute();

		return rootView;
	}

	private class LoadStoryGrid extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args)
		{
			arraylist = new ArrayList<HashMap<String, String>>();
			// Any selection other than English or Gujarati falls through to the Hindi entry.
			if (app.getSelect().equals(Constants.LANG_ENGLISH))
			{
				xmlKey = Constants.LANG_ENGLISH;
			} else if (app.getSelect().equals(Constants.LANG_GUJARATI))
			{
				xmlKey = Constants.LANG_GUJARATI;
			} else
			{
				xmlKey = Constants.LANG_HINDI;
			}
			// The catalog file name is fixed; the language only picks which entry inside it is
			// parsed. If the file is absent nothing is loaded.
			File catalog = new File(fa.getExternalFilesDir(null),
					"/catalog_en.dat");
			if (catalog.exists())
			{
				try
				{
					fis = new FileInputStream(fa.getExternalFilesDir(null) + "/catalog_en.dat");
					zip = new ZipFile(fa.getExternalFilesDir(null)
							+ "/catalog_en.dat");
					zis = new ZipInputStream(fis);
					while ((ze = zis.getNextEntry()) != null)
					{
						// Matches the entry named xmlKey plus ".xml"; the break below stops at the
						// first match, so later entries are never read.
						if (ze.getName().equals(xmlKey + ".xml"))
						{
							in = zip.getInputStream(ze);
							DocumentBuilderFactory dbFactory = DocumentBuilderFactory
									.newInstance();
							DocumentBuilder dBuilder = dbFactory
									.newDocumentBuilder();
							Document doc = dBuilder.parse(in);
							NodeList nodeList = doc
									.getElementsByTagName("p1");
							if (nodeList.getLength() == 0)
							{
								dataAvail = false;
							} else
							{
								dataAvail = true;
								for (int m = 0; m < nodeList.getLength(); m++)
								{
									HashMap<String, String> map = new HashMap<String, String>();
									Element element = (Element) nodeList.item(m);
									id = element
											.getAttribute(ID);
									name = element
											.getAttribute(NAME);
									thumb = element.getAttribute("thumb");
									price = element.getAttribute("price");
									// Database count for this story; CustomAdapter later hides the
									// check mark when its string form is "0".
									count = helper.getCount(id);
									map.put(ID, id);
									map.put(COUNT, String.valueOf(count));
									map.put(NAME, name);
									map.put(PRICE, price);
									// For each story the catalog is reopened and scanned from its
									// start for the entry named by the thumb attribute. If no
									// entry matches, the map gets no IMAGE key and the adapter
									// clears that cell's image.
									fis2 = new FileInputStream(fa.getExternalFilesDir(null) + "/catalog_en.dat");
									zis2 = new ZipInputStream(fis2);
									while ((ze2 = zis2.getNextEntry()) != null)
									{
										if (ze2.getName().equals(thumb))
										{
											map.put(IMAGE, app.decodeFile(zis2));
											break;
										}
									}
									zis2.close();
									arraylist.add(map);
								}
							}
							break;
						}
					}
				} catch (IOException e)
				{
					// Errors are only printed. Maps already added stay in arraylist, so a failure
					// partway through still shows the stories read so far when dataAvail was set.
					e.printStackTrace();
				} catch (ParserConfigurationException e)
				{
					e.printStackTrace();
				} catch (SAXException e)
				{
					e.printStackTrace();
				} finally
				{
					try
					{
						// The streams still open when the loop ends or fails are closed here.
						if (zis2 != null) zis2.close();
						if (fis2 != null) fis2.close();
						if (in != null) in.close();
						if (zis != null) zis.close();
						if (zip != null) zip.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String unused)
		{
			super.onPostExecute(unused);
			// Runs on the UI thread, so touching the views here is allowed.
			if (!dataAvail)
			{
				noData.setText(fa.getResources().getString(R.string.noStory));
			} else
			{
				in = null;
				System.gc();
				noData.setVisibility(View.GONE);
				grid.setVisibility(View.VISIBLE);
				grid.setAdapter(new CustomAdapter(fa, arraylist));
			}
		}
	}

	/**
	 * Grid adapter over the maps built by LoadStoryGrid. row is shared by all cells.
	 */
	private class CustomAdapter extends BaseAdapter
	{

		ArrayList<HashMap<String, String>> data;

		Context context;
		LayoutInflater mInflater;
		Bitmap bitmap = null;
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
			// Returns the position itself, not the row map; callers that need the data read data
			// directly.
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
			// Inflates and looks up child views only when the grid has no recycled cell to reuse.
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
				mHolder.check = (ImageView) convertView.findViewById(R.id.check);
				convertView.setTag(mHolder);
			} else
			{
				mHolder = (ViewHolder) convertView.getTag();
			}

			row = data.get(position);

			// The typeface follows the current language selection; the asset fonts are created
			// again on every getView call.
			if (app.getSelect().equals(Constants.LANG_ENGLISH))
			{
				mHolder.tv.setTypeface(Typeface.DEFAULT);
			} else if (app.getSelect().equals(Constants.LANG_GUJARATI))
			{
				mHolder.tv.setTypeface(Typeface.createFromAsset(
						fa.getAssets(), "shruti.ttf"));
			} else
			{
				mHolder.tv.setTypeface(Typeface.createFromAsset(
						fa.getAssets(), "hin.ttf"));
			}

			// The check mark shows only when the count is non-zero and the file
			// sdata_<selection>.dat exists in the story's own folder under the external files
			// directory.
			if (row.get(COUNT).equals("0"))
			{
				mHolder.check.setVisibility(View.GONE);
			} else
			{
				File myDirectory = new File(context.getExternalFilesDir(null),
						row.get(ID));
				File file = new File(myDirectory, "/sdata_" + app.getSelect()
						+ ".dat");
				if (file.exists())
				{
					mHolder.check.setVisibility(View.VISIBLE);
				} else
				{
					mHolder.check.setVisibility(View.GONE);
				}
			}

			mHolder.tv.setText(row.get(NAME));

			// priceTag is the label used for free stories; English uses a literal, the other
			// languages use string resources.
			if (app.getSelect().equals(Constants.LANG_ENGLISH))
			{
				priceTag = "Free";
				mHolder.price.setTypeface(Typeface.DEFAULT);
			} else if (app.getSelect().equals(Constants.LANG_GUJARATI))
			{
				priceTag = getResources().getString(R.string.g);
				mHolder.price.setTypeface(Typeface.createFromAsset(
						fa.getAssets(), "shruti.ttf"));
			} else
			{
				priceTag = getResources().getString(R.string.h);
				mHolder.price.setTypeface(Typeface.createFromAsset(
						fa.getAssets(), "hin.ttf"));
			}

			// Bold is applied on top of whichever typeface the language branch chose.
			mHolder.price
					.setTypeface(mHolder.price.getTypeface(), Typeface.BOLD);

			// A price of "0" shows priceTag; any other value shows the currency string, a space
			// and the price, e.g. "49" becomes the currency text followed by " 49".
			if (row.get(PRICE).equals("0"))
			{
				mHolder.price.setText(priceTag);
			} else
			{
				mHolder.price.setText(getResources().getString(R.string.Rs)
						+ " " + row.get(PRICE));
			}

			// A missing IMAGE entry or bad Base64 throws here. The exception is swallowed and the
			// cell's image is cleared.
			try
			{
				byte[] encodeByte = Base64.decode(row.get(IMAGE),
						Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(encodeByte, 0,
						encodeByte.length);
				mHolder.img.setImageBitmap(bitmap);
			} catch (Exception e)
			{
				e.getMessage();
				mHolder.img.setImageBitmap(null);
			}

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The row is read again at click time because getView for other cells
					// overwrites row.
					row = data.get(position);
					Intent i;
					// The story id is stored on the application object before the next activity
					// starts.
					app.setStoryId(row.get(ID));
					// Reread from the database at click time, so downloads made after the list was
					// built are taken into account.
					count = helper.getCount(app.getStoryId());
					// Count above zero with the story folder and the language file present opens
					// XMLParser; with the folder but no file opens StoryDet with sound "yes";
					// every other case opens StoryDet with sound "no".
					if (count > 0)
					{
						File myDirectory = new File(
								context.getExternalFilesDir(null),
								row.get(ID));
						if (myDirectory.exists())
						{
							File file = new File(myDirectory, "/sdata_"
									+ app.getSelect() + ".dat");
							if (file.exists())
							{
								i = new Intent(fa, XMLParser.class);
								i.putExtra("lang", "no");
							} else
							{
								i = new Intent(fa, StoryDet.class);
								i.putExtra("name", row.get(NAME));
								i.putExtra("sound", "yes");
							}
						} else
						{
							i = new Intent(fa, StoryDet.class);
							i.putExtra("name", row.get(NAME));
							i.putExtra("sound", "no");
						}
					} else
					{
						i = new Intent(fa, StoryDet.class);
						i.putExtra("name", row.get(NAME));
						i.putExtra("sound", "no");
					}
					fa.startActivity(i);
					fa.overridePendingTransition(R.anim.pull_in_right,
							R.anim.push_out_left);
				}
			});

			return convertView;
		}

		private class ViewHolder
		{
			private TextView tv, price;
			private ImageView img, check;
		}
	}
}
