/*
 * Shows a grid of stories read from the zip archive catalog_en.dat in the app's external files
 * folder. On creation the fragment sizes the grid, requests a banner ad on newer platforms and
 * starts a background task. That task finds the XML entry for the selected language and turns each
 * p2 element into a map of id, name, database count, price and a thumbnail string. When the task
 * finishes, an adapter binds those maps to grid cells, choosing fonts and price labels by language
 * and marking stories whose per-language data file exists. Tapping a cell stores the story id on
 * the application object and opens either a reader or a detail screen.
 */
package com.quavozo.tales;

import android.annotation.SuppressLint;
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

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("NewApi")
public class PaidClass extends Fragment {
	GridView grid;
	InputStream in;
	AppClass app;
	/**
	 * id, name, thumb and price are overwritten for each parsed element; xmlKey holds the language
	 * used by the current load.
	 */
	String id, name, thumb, price, xmlKey, priceTag, langValue;
	/**
	 * Keys shared by the loader and the adapter for every row map, so both sides must use these
	 * same constants.
	 */
	static String ID = "id";
	static String COUNT = "count";
	static String NAME = "name";
	static String IMAGE = "image";
	static String PRICE = "price";
	/**
	 * Replaced at the start of each load, filled off the UI thread and then handed as-is to the
	 * adapter.
	 */
	ArrayList<HashMap<String, String>> arraylist;
	FragmentActivity fa;
	DatabaseHelper helper;
	int count;
	/**
	 * Streams and entries are fields so the finally block in the loader can close whichever ones
	 * were opened.
	 */
	FileInputStream fis, fis2;
	ZipFile zip = null;
	ZipInputStream zis2 = null;
	ZipInputStream zis = null;
	ZipEntry ze = null;
	ZipEntry ze2 = null;
	AdView mAdView;
	AdRequest adRequest;
	ProgressDialog progress;
	TextView noData;
	/**
	 * Set only once the matching XML entry is parsed; it stays false when the archive or the entry
	 * is missing, which leads to the no-story text.
	 */
	boolean dataAvail;
	double round;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frag_free, container, false);
		fa = getActivity();
		app = (AppClass) fa.getApplicationContext();
		grid = (GridView) rootView.findViewById(R.id.gridView1);
		noData = (TextView) rootView.findViewById(R.id.noData);
		mAdView = (AdView) rootView.findViewById(R.id.adView);
		DisplayMetrics metrics = new DisplayMetrics();
		fa.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screens at most 480 pixels wide get two columns, so 480 gives 2 and 720 gives 3.
		if (metrics.widthPixels <= 480) {
			grid.setNumColumns(2);
		} else {
			grid.setNumColumns(3);
		}
		helper = new DatabaseHelper(fa);
		
		// Ads are requested only above FROYO; once one loads it is raised above the grid so it
		// stays visible.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			adRequest = new AdRequest.Builder()
					.build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new AdListener() {
				public void onAdLoaded() {
					super.onAdLoaded();
					mAdView.bringToFront();
				}
			});
		}

		// The load runs again each time the view is created, and its result is applied in
		// onPostExecute on the UI thread.
		new LoadStoryGrid().execute();
		return rootView;
	}

	@SuppressWarnings("deprecation")
	private class LoadStoryGrid extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("resource")
		protected String doInBackground(String... params) {
			arraylist = new ArrayList<HashMap<String, String>>();
			// Any selection other than English or Gujarati falls back to Hindi.
			if (app.getSelect().equals(Constants.LANG_ENGLISH)) {
				xmlKey = Constants.LANG_ENGLISH;
			} else if (app.getSelect().equals(Constants.LANG_GUJARATI)) {
				xmlKey = Constants.LANG_GUJARATI;
			} else {
				xmlKey = Constants.LANG_HINDI;
			}
			// Without the archive nothing is read and dataAvail keeps its earlier value.
			File catalog = new File(fa.getExternalFilesDir(null), "/catalog_en.dat");
			if (catalog.exists()) {
				try {
					fis = new FileInputStream(fa.getExternalFilesDir(null)
							+ "/catalog_en.dat");
					// The archive is opened twice: the ZipInputStream walks entries in order to
					// find the name, and the ZipFile supplies a stream for the matched entry.
					zip = new ZipFile(fa.getExternalFilesDir(null)
							+ "/catalog_en.dat");
					zis = new ZipInputStream(fis);
					while ((ze = zis.getNextEntry()) != null) {
						if (ze.getName().equals(xmlKey + ".xml")) {
							in = zip.getInputStream(ze);
							DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
							DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
							NodeList nodeList = dBuilder.parse(in).getElementsByTagName("p2");
							if (nodeList.getLength() == 0) {
								dataAvail = false;
							} else {
								dataAvail = true;
								for (int j = 0; j < nodeList.getLength(); j++) {
									HashMap<String, String> map = new HashMap<String, String>();
									Element element = (Element) nodeList.item(j);
									id = element.getAttribute("id");
									name = element.getAttribute("name");
									thumb = element.getAttribute("thumb");
									price = element.getAttribute("price");
									// The count is stored as text, so the adapter compares it with
									// "0" rather than 0.
									count = helper.getCount(id);
									map.put(ID, id);
									map.put(NAME, name);
									map.put(COUNT, String.valueOf(count));
									map.put(PRICE, price);
									// For each element the archive is scanned again from its start
									// with a fresh stream until the entry named by thumb appears.
									// app.decodeFile reads from that stream while it is positioned
									// at the entry. If no entry matches, IMAGE is never put and
									// the adapter's catch leaves the cell without an image.
									fis2 = new FileInputStream(fa.getExternalFilesDir(null)
											+ "/catalog_en.dat");
									zis2 = new ZipInputStream(fis2);
									while ((ze2 = zis2.getNextEntry()) != null) {
										if (ze2.getName().equals(thumb)) {
											map.put(IMAGE, app.decodeFile(zis2));
											break;
										}
									}
									zis2.close();
									arraylist.add(map);
								}
							}
							// Only the first entry named after the language is used, and later
							// entries are skipped.
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} finally {
					try {
						if (zis2 != null)
							zis2.close();
						if (fis2 != null)
							fis2.close();
						if (in != null)
							in.close();
						if (zis != null)
							zis.close();
						if (zip != null)
							zip.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// With no data only the message text changes, and the grid keeps its layout
			// visibility.
			if (!dataAvail) {
				noData.setText(fa.getResources().getString(R.string.noStory));
			} else {
				in = null;
				System.gc();
				noData.setVisibility(View.GONE);
				grid.setVisibility(View.VISIBLE);
				grid.setAdapter(new CustomAdapter(fa, arraylist));
			}
		}
	}

	private class CustomAdapter extends BaseAdapter {
		Context context;
		ArrayList<HashMap<String, String>> data;
		Bitmap bitmap = null;
		LayoutInflater mInflater;
		HashMap<String, String> row = new HashMap<String, String>();

		public CustomAdapter(Context context, ArrayList<HashMap<String, String>> data) {
			this.context = context;
			this.data = data;
		}

		public int getCount() {
			return data.size();
		}

		/**
		 * Returns the position rather than the map, so callers must index data themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder;
			// Views are inflated only when no recycled view is offered; otherwise the holder saved
			// in the tag is reused.
			if (convertView == null) {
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
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// row is a field that the click handler reassigns before reading it.
			row = data.get(position);
			if (app.getSelect().equals(Constants.LANG_ENGLISH)) {
				mHolder.tv.setTypeface(Typeface.DEFAULT);
			} else if (app.getSelect().equals(Constants.LANG_GUJARATI)) {
				mHolder.tv.setTypeface(Typeface.createFromAsset(fa.getAssets(),
						"shruti.ttf"));
			} else {
				mHolder.tv.setTypeface(Typeface.createFromAsset(fa.getAssets(),
						"hin.ttf"));
			}
			mHolder.tv.setText(row.get(NAME));
			if (app.getSelect().equals(Constants.LANG_ENGLISH)) {
				priceTag = "Free";
				mHolder.price.setTypeface(Typeface.DEFAULT);
			} else if (app.getSelect().equals(Constants.LANG_GUJARATI)) {
				priceTag = getResources().getString(R.string.g);
				mHolder.price.setTypeface(Typeface.createFromAsset(fa.getAssets(),
						"shruti.ttf"));
			} else {
				priceTag = getResources().getString(R.string.h);
				mHolder.price.setTypeface(Typeface.createFromAsset(fa.getAssets(),
						"hin.ttf"));
			}
			// The check mark appears only when the count is non-zero and the story folder holds
			// the file for the current language. For id 7 that is <external
			// files>/7/sdata_<selected language>.dat.
			if (row.get(COUNT).equals("0")) {
				mHolder.check.setVisibility(View.GONE);
			} else {
				File myDirectory = new File(context.getExternalFilesDir(null), row.get(ID));
				File file = new File(myDirectory, "/sdata_" + app.getSelect()
						+ ".dat");
				if (file.exists()) {
					mHolder.check.setVisibility(View.VISIBLE);
				} else {
					mHolder.check.setVisibility(View.GONE);
				}
			}
			
			// A price of "0" shows the language label; any other value gives the currency string,
			// a space and the price, so 20 becomes that string followed by " 20".
			if (row.get(PRICE).equals("0")) {
				mHolder.price.setText(priceTag);
			} else {
				mHolder.price.setText(getResources().getString(R.string.Rs)
						+ " " + row.get(PRICE));
			}
			// Bold is applied on top of whichever typeface was chosen above.
			mHolder.price.setTypeface(mHolder.price.getTypeface(),
					Typeface.BOLD);
			// A missing or undecodable image string falls into the catch, which clears the image.
			try {
				byte[] encodeByte = Base64.decode(row.get(IMAGE), Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(encodeByte, 0,
						encodeByte.length);
				mHolder.img.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.getMessage();
				mHolder.img.setImageBitmap(null);
			}

			// The count is read again at tap time. If it is positive and the language file exists,
			// the reader opens with lang "no". If the folder exists but that file does not, the
			// detail screen opens with sound "yes". In every other case the detail screen opens
			// with sound "no".
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					row = data.get(position);
					app.setStoryId(row.get(ID));
					count = helper.getCount(app.getStoryId());
					Intent i;
					if (count > 0) {
						File myDirectory = new File(context.getExternalFilesDir(null), row.get(ID));
						if(myDirectory.exists()) {
							File file = new File(myDirectory, "/sdata_" + app.getSelect() + ".dat");
							if (file.exists()) {
								i = new Intent(fa, XMLParser.class);
								i.putExtra("lang", "no");
							} else {
								i = new Intent(fa, StoryDet.class);
								i.putExtra("name", row.get(NAME));
								i.putExtra("sound", "yes");
							}
						} else {
							i = new Intent(fa, StoryDet.class);
							i.putExtra("name", row.get(NAME));
							i.putExtra("sound", "no");
						}
					} else {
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

		/**
		 * Caches the cell's child views so that recycled cells skip the findViewById lookups.
		 */
		private class ViewHolder {
			private TextView tv, price;
			private ImageView img;
			private ImageView check;
		}
	}

}
