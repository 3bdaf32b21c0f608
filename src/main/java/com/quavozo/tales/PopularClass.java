/*
 * Shows a grid of stories read from a zipped catalog file in the app's external files folder.
 * onCreateView sizes the grid by screen width, creates the database helper, requests an ad and
 * then starts LoadStoryGrid. In the background, LoadStoryGrid finds the XML entry for the language
 * from app.getSelect() and turns each p3 element into a row map; it reads each row's thumbnail
 * from the same archive and its download count from the database. onPostExecute either shows the
 * no-story text or hands the rows to CustomAdapter. The adapter picks a font and price label by
 * language and opens XMLParser or StoryDet on tap. The task and adapter share the fragment's
 * fields: app, helper, fa, arraylist, count and dataAvail.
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

public class PopularClass extends Fragment
{
	/**
	 * Fills arraylist off the UI thread and sets dataAvail. It must start after onCreateView has
	 * set fa, app, helper, noData and grid, because its steps read all of them.
	 */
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
			// A fresh list on each run, so a repeated load does not append to the previous rows.
			arraylist = new ArrayList<HashMap<String, String>>();
			
			// Any selection other than the English or Gujarati constant falls through to the Hindi
			// entry name.
			if(app.getSelect().equals(Constants.LANG_ENGLISH))
				xmlFile = Constants.LANG_ENGLISH+".xml";
			else if(app.getSelect().equals(Constants.LANG_GUJARATI))
				xmlFile = Constants.LANG_GUJARATI+".xml";
			else
				xmlFile = Constants.LANG_HINDI+".xml";
			
			// If this file is absent nothing is parsed and dataAvail keeps its current value
			// (false on a new fragment), so onPostExecute shows the no-story text.
			File catalog = new File(fa.getExternalFilesDir(null),"/catalog_en.dat");
			
			if(catalog.exists())
			{
				try
				{
					// The catalog is opened two ways: the ZipInputStream walks entries in order to
					// find the name, and the ZipFile reads the matching entry's contents.
					fis = new FileInputStream(fa.getExternalFilesDir(null)+"/catalog_en.dat");
					zip = new ZipFile(fa.getExternalFilesDir(null)+"/catalog_en.dat");
					zis = new ZipInputStream(fis);
					// Stops at the first entry whose name equals xmlFile. With no match,
					// getNextEntry returns null and ze is left null.
					while((ze = zis.getNextEntry()) != null)
					{
						if(ze.getName().equals(xmlFile))
							break;
					}
					// The catalog has no file for the selected language
					if(ze == null)
						return null;
					in = zip.getInputStream(ze);
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// Entity references are left unexpanded when the DOM is built.
					dbFactory.setExpandEntityReferences(false);
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(in);
					// Each p3 element is one story, and its id, name, thumb and price attributes
					// become one grid row.
					NodeList nList = doc.getElementsByTagName("p3");
					if(nList.getLength() == 0)
						dataAvail = false;
					else
					{
						dataAvail = true;
						
						for (int i = 0; i < nList.getLength(); i++)
						{
							HashMap<String, String> map = new HashMap<String, String>();
							Element element = (Element) nList.item(i);
							id = element.getAttribute("id");
							// Stored count for this id from the local database. The adapter treats
							// "0" as "not downloaded" and skips the sound-file check.
							count = helper.getCount(id);
							name = element.getAttribute("name");
							thumb = element.getAttribute("thumb");
							price = element.getAttribute("price");
							
							map.put(ID, id);
							map.put(COUNT, String.valueOf(count));
							map.put(NAME, name);
							map.put(PRICE, price);
							
							// Fetch the thumbnail from the catalog archive
							fis2 = new FileInputStream(fa.getExternalFilesDir(null)+"/catalog_en.dat");
							// For each story the archive is reopened and scanned from its first
							// entry until the thumb name matches. If nothing matches, IMAGE stays
							// absent and the adapter's catch shows no image.
							zis2 = new ZipInputStream(fis2);
							while((ze2 = zis2.getNextEntry()) != null)
							{
								if(ze2.getName().equals(thumb))
								{
									// app.decodeFile reads from the stream while it is positioned
									// at the thumb entry. The adapter expects the stored string to
									// be Base64 text.
									map.put(IMAGE, app.decodeFile(zis2));
									break;
								}
							}
							zis2.close();
							
							// store a HashMap in ArrayList
							arraylist.add(map);
						}
					}
				}
				catch (IOException e)
				{
					// I/O, parser-setup and XML errors are only logged. Rows added before the
					// failure stay in arraylist, and dataAvail keeps whatever was last set.
					e.printStackTrace();
				}
				catch(ParserConfigurationException e)
				{
					e.printStackTrace();
				}
				catch(SAXException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Closes whichever streams were opened. The null checks cover a failure that
					// happened before a stream was created.
					try
					{
						if(zis2 != null)
							zis2.close();
						if(fis2 != null)
							fis2.close();
						if(in != null)
							in.close();
						if(zis != null)
							zis.close();
						if(zip != null)
							zip.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// The task's result is always null; its outcome travels through arraylist and
			// dataAvail instead.
			return null;
		}

		@Override
		protected void onPostExecute(String args)
		{
			// Runs on the UI thread, which is why all view changes are made here rather than in
			// doInBackground.
			super.onPostExecute(args);
			
			if(!dataAvail)
				noData.setText(fa.getResources().getString(R.string.noStory));
			else
			{
				in = null;
				System.gc();
				noData.setVisibility(View.GONE);
				grid.setVisibility(View.VISIBLE);
				// A new adapter is built over the filled list on every load.
				grid.setAdapter(new CustomAdapter(fa,arraylist));
			}
		}
	}

	/**
	 * Binds each row map to a grid_item view. A recycled view carries its ViewHolder in its tag,
	 * so findViewById runs only when a view is first inflated.
	 */
	private class CustomAdapter extends BaseAdapter
	{
		Context context;
		private LayoutInflater mInflater;
		Bitmap bitmap = null;
		HashMap<String, String> row = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> data;
		
		public CustomAdapter(Context context, ArrayList<HashMap<String, String>> arraylist)
		{
			this.context = context;
			data = arraylist;
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the row map; rows are read through data.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			ViewHolder mHolder;
			if (view == null)
			{
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.grid_item, parent, false);
				mHolder = new ViewHolder();
				mHolder.tv = (TextView) view.findViewById(R.id.tv);
				mHolder.img = (ImageView) view.findViewById(R.id.iv);
				mHolder.price = (TextView) view.findViewById(R.id.price);
				mHolder.check = (ImageView) view.findViewById(R.id.check);
				view.setTag(mHolder);
			}
			else
				mHolder = (ViewHolder) view.getTag();
			
			// Set font for title
			if (app.getSelect().equals(Constants.LANG_ENGLISH))
				mHolder.tv.setTypeface(Typeface.DEFAULT);
			else if (app.getSelect().equals(Constants.LANG_GUJARATI))
				mHolder.tv.setTypeface(Typeface.createFromAsset(fa.getAssets(),"shruti.ttf"));
			else
				mHolder.tv.setTypeface(Typeface.createFromAsset(fa.getAssets(),"hin.ttf"));
			
			// row is one adapter field reused by every getView call and by the click listener,
			// which re-reads data.get(position) instead of trusting it.
			row = data.get(position);
			mHolder.tv.setText(row.get(NAME));
			
			// Display download complete icon
			if(row.get(COUNT).equals("0"))
				mHolder.check.setVisibility(View.GONE);
			else
			{
				// The check icon shows only when the count is not "0" and a sound file for the
				// current language exists in the story's folder. For example, a count of "2" with
				// no sdata file still hides it.
				File storyDir = new File(context.getExternalFilesDir(null),row.get(ID));
				File soundFile = new File(storyDir, "/sdata_"+app.getSelect()+".dat");
				if(soundFile.exists())
					mHolder.check.setVisibility(View.VISIBLE);
				else
					mHolder.check.setVisibility(View.GONE);
			}
			
			// Display price
			if(app.getSelect().equals(Constants.LANG_ENGLISH))
			{
				// English uses a fixed label; Gujarati and Hindi use string resources with their
				// own asset fonts.
				priceTag = "Free";
				mHolder.price.setTypeface(Typeface.DEFAULT);
			}
			else if(app.getSelect().equals(Constants.LANG_GUJARATI))
			{
				priceTag = getResources().getString(R.string.g);
				mHolder.price.setTypeface(Typeface.createFromAsset(fa.getAssets(),"shruti.ttf"));
			}
			else
			{
				priceTag = getResources().getString(R.string.h);
				mHolder.price.setTypeface(Typeface.createFromAsset(fa.getAssets(),"hin.ttf"));
			}
			
			// A price of "0" shows the language's label. Any other value shows the Rs resource, a
			// space and the price, e.g. "10" gives the Rs string followed by " 10".
			if(row.get(PRICE).equals("0"))
				mHolder.price.setText(priceTag);
			else
			{
				mHolder.price.setText(getResources().getString(R.string.Rs)+" "+row.get(PRICE));
			}
			// Applies bold on top of whichever typeface the language branch set.
			mHolder.price.setTypeface(mHolder.price.getTypeface(), Typeface.BOLD);
			
			// Display story thumbnail
			try
			{
				byte[] encodeByte = Base64.decode(row.get(IMAGE), Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
				mHolder.img.setImageBitmap(bitmap);
			}
			catch (Exception e)
			{
				// Any decode failure, such as missing or invalid image text, clears the image so a
				// recycled view does not keep the previous row's thumbnail.
				e.getMessage();
				mHolder.img.setImageBitmap(null);
			}
			
			// Add onClick event on gridItem, go to detail page
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Chooses the screen to open. A count above 0 with this language's sound file
					// opens XMLParser with lang "no". A count above 0 with the folder but no sound
					// file opens StoryDet with sound "yes". Every other case opens StoryDet with
					// sound "no".
					row = data.get(position);
					// The story id is stored on app before launching, so the next screen can read
					// it from there.
					app.setStoryId(row.get(ID));
					// The count is fetched again from the database rather than taken from the
					// row's COUNT, and it overwrites the shared field.
					count = helper.getCount(app.getStoryId());
					Intent i;
					if(count > 0)
					{
						File storyDir = new File(context.getExternalFilesDir(null),row.get(ID));
						if(storyDir.exists())
						{
							File soundFile = new File(storyDir, "/sdata_"+app.getSelect()+".dat");
							if(soundFile.exists())
							{
								i = new Intent(fa, XMLParser.class);
								i.putExtra("lang", "no");
							}
							else
							{
								i = new Intent(fa, StoryDet.class);
								i.putExtra("name", row.get(NAME));
								i.putExtra("sound", "yes");
							}
						}
						else
						{
							i = new Intent(fa, StoryDet.class);
							i.putExtra("name", row.get(NAME));
							i.putExtra("sound", "no");
						}
					}
					else
					{
						i = new Intent(fa, StoryDet.class);
						i.putExtra("name", row.get(NAME));
						i.putExtra("sound", "no");
					}
					fa.startActivity(i);
					fa.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				}
			});
			return view;
		}
		
		private class ViewHolder
		{
			private TextView tv;
			private ImageView img;
			private TextView price;
			private ImageView check;
		}
	}
	
	// Variables
	AppClass app;
	GridView grid;
	FragmentActivity fa;
	DatabaseHelper helper;
	/**
	 * Scratch fields that the loader overwrites for each element.
	 */
	String thumb,name,id,price,priceTag,langValue;
	ProgressDialog progress;
	boolean dataAvail;
	ArrayList<HashMap<String, String>> arraylist;
	double round;
	TextView noData;
	int count;
	/**
	 * Keys shared by the loader that writes the row maps and the adapter that reads them.
	 */
	static String ID = "id";
	static String COUNT = "count";
	static String NAME = "name";
	static String IMAGE = "image";
	static String PRICE = "price";
	FileInputStream fis,fis2;
	AdView mAdView;
	AdRequest adRequest;
	String xmlFile;
	InputStream in;
	/**
	 * These stream fields live on the fragment so that the loader's finally block can close them.
	 */
	ZipFile zip = null;
	ZipInputStream zis2 = null;
	ZipInputStream zis = null;
	ZipEntry ze = null;
	ZipEntry ze2 = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.frag_free, container, false);
		fa = getActivity();
		app = (AppClass) fa.getApplicationContext();
		grid = (GridView) rootView.findViewById(R.id.gridView1);
		noData = (TextView) rootView.findViewById(R.id.noData);
		mAdView = (AdView) rootView.findViewById(R.id.adView);
		
		// Set column for grid view as per device resolution
		DisplayMetrics metrics = new DisplayMetrics();
		// A display 480 pixels wide or narrower gets 2 columns, any wider one gets 3; a 720-pixel
		// width, for example, gives 3.
		fa.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Grid View
		if (metrics.widthPixels <= 480)
			grid.setNumColumns(2);
		else
			grid.setNumColumns(3);
		
		helper = new DatabaseHelper(fa);
		
		// Ads are requested only above API level 8. Once an ad loads, the listener brings it in
		// front of the grid.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			// Ad code
			adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new AdListener()
			{
				public void onAdLoaded()
				{
					super.onAdLoaded();
					mAdView.bringToFront();
				}
			});
		}
		// Started last because the task reads helper, app and the views set above.
		new LoadStoryGrid().execute();
		return rootView;
	}
}
