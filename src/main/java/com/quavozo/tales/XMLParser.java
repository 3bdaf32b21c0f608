/*
 * Plays a downloaded story one page at a time. A background task parses the story's XML file and
 * picks the page elements for the chosen language. It pairs each page's text with an image string
 * read from an image archive, which the pager adapter later decodes as Base64. Once parsing
 * finishes, the pager shows the pages. For the selected page, its sound is extracted from the
 * language's sound archive into temp.mp3 and played, and when that sound ends the pager turns to
 * the next page. Back stops the players, clears the cache, deletes the temporary sound file and
 * finishes.
 */
package com.quavozo.tales;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quavozo.tales.other.Constants;
import com.quavozo.tales.other.SlidingPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParser extends ActionBarActivity{
	
	 /**
	  * Supplies the story id, the selected language and the image decoding used by the parsing
	  * task.
	  */
	 AppClass app;
	 /**
	  * Holds one map per page, in page order, so a pager position, a list index and the number in
	  * the archive entry names all refer to the same page.
	  */
	 ArrayList<HashMap<String, String>> arraylist;
	 /**
	  * These are the keys of each page map; only TEXT and IMAGE are filled.
	  */
	 static String TEXT = "text";
	 static String IMAGE = "image";
	 static String SOUND = "sound";	 	
	 InputStream is;
	 CustomAdapter adapter;
	 DocumentBuilderFactory dbFactory ;
	 /**
	  * Holds the sound of the selected page. The image tap listener in CustomAdapter controls it,
	  * and each page selection replaces it, leaving it null when that page has no sound.
	  */
	 public static MediaPlayer mPlayer;
	 ProgressDialog mProgressDialog;
	 Context context;
	 FileOutputStream out;
	 NodeList nList;
	 String firstText;
	 TextView storyText;
	 ZipInputStream zis2 = null;
	 ZipInputStream zis = null;
	 FileInputStream fis2;
	 FileInputStream fis;
	 ZipEntry ze2 = null;
	 ZipFile zip = null;
	 ZipEntry ze = null;	 
	 InputStream in;
	 String finalLanguage;	
	 String intentLanguage;
	 File newFile;
	 ViewPager viewPager;
	 ByteArrayOutputStream baos = new ByteArrayOutputStream();	 	  
	 /**
	  * Created in onPostExecute, so it exists only once loading has finished.
	  */
	 MediaPlayer backPlayer;
	 BitmapFactory.Options options = new BitmapFactory.Options();
	 Animation fadeOutAnim;
	 /**
	  * The pager position to turn to when the current sound ends. The first page's completion
	  * listener sets it to 1, and every page selection sets it to position + 1.
	  */
	 int nextPage=0;
	 /**
	  * Starts true because initPopup makes the panel visible; each tap on the show button flips
	  * it.
	  */
	 boolean show = true;
	private Animation animShow, animHide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_story_layout);		
		context = this;
		app = (AppClass) getApplication();
		mPlayer = new MediaPlayer();	
		arraylist = new ArrayList<HashMap<String,String>>();		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		storyText = (TextView) findViewById(R.id.storyText);		
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);	
		
		// If the extra is "no", the app's selected language is used; otherwise the extra itself
		// names the language. The extra must be present, because equals is called on it.
		intentLanguage = getIntent().getStringExtra("lang");
		
		if (intentLanguage.equals("no"))
			finalLanguage = app.getSelect();
		else 
			finalLanguage = intentLanguage;		
		
		// Parsing runs off the main thread, and all view setup waits for onPostExecute.
		new StoryPlayTask().execute();	
	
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
		// Returning false means no options menu is shown.
		return false;
	}
	
	public void dismissProgressDialog() {
	    if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
	        mProgressDialog.dismiss();
	    }
	    
	}

	@Override
	public void onBackPressed() {
		// Back does not call super. The activity closes only through the finish() at the end of
		// deleteFileAndFinish, so that call must remain.
		if(mPlayer!=null)
			mPlayer.stop();
		if (backPlayer.isPlaying()) {
			backPlayer.stop();
		}
		backPlayer.release();
		// Removes the whole cache directory tree, which deleteDir deletes depth first.
		deleteCache(context);
		// Clears the keep-screen-on flag that onPreExecute set for playback.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// This is the same path where every page's sound is extracted, so only the last extracted
		// sound remains to delete.
		deleteFileAndFinish(context.getExternalFilesDir(null)+"/"+app.getStoryId()+"/temp.mp3");		
	}
	
	/**
	 * Any exception while deleting is swallowed, so leaving the activity goes ahead even if the
	 * cache cannot be removed.
	 */
	private void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) { }
    }

    /**
     * Deletes children before their parent, because a directory can only be removed once it is
     * empty. It returns false at the first child that fails, leaving the rest in place. A plain
     * file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }		
	  
	/**
     * Deletes the file at the given path, ignoring any error, then finishes the activity
     * @param path
     */
    private void deleteFileAndFinish(String path)
    {
    	File file = new File(path);
        
        if (file.exists())
        {
            // Removal runs as a shell process that is started but not waited for, so finish() can
            // run before the file is gone.
            String deleteCmd = "rm -r " + path;
            Runtime runtime = Runtime.getRuntime();
            try
            {
                runtime.exec(deleteCmd);
            }
            catch (IOException e)
            {
            }
        }
        finish();
    }
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker, so
	 * the parsed list is complete before any view reads it.
	 */
	private class StoryPlayTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Keeps the screen on during playback, until onBackPressed clears the flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mProgressDialog = new ProgressDialog(XMLParser.this);
			mProgressDialog.setMessage("Loading story... To pause story, please tap on image");
			mProgressDialog.setIndeterminate(false);			
			// The dialog cannot be cancelled, so the user waits until parsing ends and
			// onPostExecute dismisses it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// Empties the list first, so pages always start at index 0 and line up with the entry
			// numbers in the archives.
			arraylist.clear();					
		}	
		@Override
		protected Void doInBackground(Void... args) {
			 try {                 
	             
				 // Each story's files sit under the external files directory in a folder named by
				 // the story id: new.xml, idata.dat for images and sdata_<language>.dat for
				 // sounds.
				 File file = new File(context.getExternalFilesDir(null)+"/"+app.getStoryId()+"/new.xml");
                 is = new FileInputStream(file.getPath());			
				 
                 dbFactory = DocumentBuilderFactory.newInstance();
                 DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                 Document doc = dBuilder.parse(is);
                 is.close();
                 Element element = doc.getDocumentElement();
                 element.normalize();
                 // Page elements are p1 for English, p2 for Gujarati and p3 for Hindi. Any other
                 // language leaves nList unset, so the loop throws and the outer catch ends
                 // parsing with no pages.
                 if (finalLanguage.equals(Constants.LANG_GUJARATI))
                 	nList = doc.getElementsByTagName("p2"); 
                 else if(finalLanguage.equals(Constants.LANG_HINDI))
                 	nList = doc.getElementsByTagName("p3");
                 else if(finalLanguage.equals(Constants.LANG_ENGLISH))
                 	nList = doc.getElementsByTagName("p1");	                                     
         
                 // A map is added for every page element, even when its text or image is missing,
                 // so list positions stay aligned with page numbers.
                 for (int i = 0; i < nList.getLength(); i++) {
                 	HashMap<String, String> map = new HashMap<String, String>();
                      try {                         
	                           Node nNode = nList.item(i);
	         
	                           if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	         
	                      		 Element eElement = (Element) nNode;	                      	
	                      		 map.put(TEXT, getValue("text", eElement));
	                           }
	                           // The image of page i is entry "0<i+1>.png" of the image archive
	                           fis = new FileInputStream(context.getExternalFilesDir(null)+"/"+app.getStoryId()+"/idata.dat");
	                           zis = new ZipInputStream(fis);                    
		                       
	                        	   while ((ze = zis.getNextEntry()) != null) {
	                        		   if (ze.getName().equals("0"+(i+1)+".png")){	                        			                               			    
		                        		   
		                        		   // decodeFile reads from the stream positioned at the
		                        		   // matching entry, and the string it returns is what
		                        		   // CustomAdapter decodes as Base64.
		                        		   String imageString = app.decodeFile(zis);                                
		                        		   map.put(IMAGE, imageString);                        		   
		                        		   break;
	                        		   }                            
	                        	   } 
                      } catch (FileNotFoundException e) {
                           e.printStackTrace();
                       } catch (IOException e1) {
                           e1.printStackTrace();
                       } finally { 
                    	   // Closing the zip stream also closes the file stream under it, so each
                    	   // page's opened archive is released before the next one.
                    	   if (zis != null)
                    		   zis.close();
                       }
                      arraylist.add(map);
                 }
	         } catch (Exception e) {
	             e.printStackTrace();
	         }
			return null;  
		}
		
		/**
		 * Returns the value of the first child of the first descendant with the given tag, so for
		 * <text>Hello</text> it returns "Hello". If the tag is absent, the chain throws, and the
		 * outer catch in doInBackground receives it.
		 */
		private String getValue(String tag, Element element) {
			NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
			Node node = nodes.item(0);
			return node.getNodeValue();			
	    }
		    
		@Override
		protected void onPostExecute(Void args) {
			dismissProgressDialog();
			// Shows page 0's text directly, because a selection event does not fire for the first
			// page. This requires at least one parsed page, since get(0) on an empty list throws.
			firstText = arraylist.get(0).get(TEXT);
			is = null;
			System.gc();
			// The background track is created for every story, but it only starts and loops, at 5%
			// volume on both channels, for the two story ids below.
			backPlayer = MediaPlayer.create(context, R.raw.th);    	   		
    	   if (app.getStoryId().equals(Constants.ANT_GRASSHOPPER) || app.getStoryId().equals(Constants.MONKEY_CROCODILE)){
    		   backPlayer.setVolume(0.05f, 0.05f);    	    	
    		   backPlayer.start();
    		   backPlayer.setLooping(true);
    	   }
			// The adapter shares this list, so it sees the same page order and data that the page
			// listener reads.
			adapter = new CustomAdapter(XMLParser.this, arraylist);	
			initPopup();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT;			
						
			// If the language matches none of the three, the text keeps its current typeface.
			if (finalLanguage.equals(Constants.LANG_GUJARATI))
				storyText.setTypeface(Typeface.createFromAsset(context.getAssets(),"shruti.ttf"));
			else if (finalLanguage.equals(Constants.LANG_HINDI))
				storyText.setTypeface(Typeface.createFromAsset(context.getAssets(),"hin.ttf"));
			else if(finalLanguage.equals(Constants.LANG_ENGLISH))
				storyText.setTypeface(Typeface.DEFAULT);
			
			storyText.setLayoutParams(params);
			storyText.setTextSize(20f);
			storyText.setText(firstText);
			viewPager.setAdapter(adapter);
			
            // Extract the first page's sound to temp.mp3 and play it
            try {
               	 // The same archive is opened twice: the ZipInputStream walks the entries to find
               	 // one by name, and the ZipFile supplies that entry's contents.
               	 fis2 = new FileInputStream(context.getExternalFilesDir(null)+"/"+app.getStoryId()+"/sdata_"+finalLanguage+".dat");                    	
               	 zip = new ZipFile(context.getExternalFilesDir(null)+"/"+app.getStoryId()+"/sdata_"+finalLanguage+".dat");
                    	 		  
                    	   zis2 = new ZipInputStream(fis2);                    
                    	   while ((ze2 = zis2.getNextEntry()) != null) {                             
                    		   if (ze2.getName().equals("01.mp3")){                     			                               			                  		   
                    			   
                    			   in= zip.getInputStream(ze2);
                    			   // Creates the story folder if it is missing, so temp.mp3 can be
                    			   // written there.
                    			   File dir = new File(context.getExternalFilesDir(null)+"/"+app.getStoryId());
                   	    		   if(!dir.exists()){
                   	    			   dir.mkdir();                   	    			   
                   	    		   }                   	    		                   	    		   
                   	    		   newFile = new File(dir, "temp.mp3");
                   	    		   // Every page writes the same temp.mp3, and FileOutputStream
                   	    		   // overwrites its contents, so only the current page's sound is
                   	    		   // kept on disk.
                   	    		   newFile.createNewFile();                                    			  
                    			 	out = new FileOutputStream(newFile);
                    			 	IOUtils.copy(in, out);
                    			 	out.close();
                    			 	if(newFile.exists()){                            	    		   	                                  		 		   	
                    			 		// The player is built from the extracted file's path and
                    			 		// started at once, so page 0's sound begins as soon as the
                    			 		// pager appears.
                    			 		mPlayer = MediaPlayer.create(context, Uri.parse(newFile.getPath()));                            	    		   	
                    			 		mPlayer.start();                         	    		   	
                    			 		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                     	    		   		@Override
                     	    		   		public void onCompletion(MediaPlayer mp) {
                     	    		   			// Ending the first page's sound turns to page 1,
                     	    		   			// matching the nextPage = position + 1 rule used for later
                     	    		   			// pages.
                     	    		   			nextPage=1;
                     	    		   			viewPager.setCurrentItem(nextPage);                     	    		   			
                     	    		   		}                        	    		   		
                    			 		});                            	    	
                    			 	}else{
                    			 		Log.i("TalesDebug", "File doesn't exist!!");                            	    		   	
                    			 	}  	    					                            	    		  
                    			 	break; 
                    		   }       			      			    
                    	   }
                    	   zis2.close();
                    	   zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }             
            in =null;
            System.gc();                       
                         
            // Selecting page n shows its text, plays entry "0<n+1>.mp3" and sets nextPage to n+1, so
            // the end of the sound turns to the next page. For position 2 the entry is "03.mp3" and
            // nextPage becomes 3. On the last page nextPage equals the page count, and ViewPager
            // clamps that to the current page, so playback stops there.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
				@Override
				public void onPageSelected(int position) {					
					// The text comes from the shared list, so the text view always matches the
					// page the pager now shows.
					storyText.setText(arraylist.get(position).get(TEXT));
					nextPage=position+1;
					if(mPlayer!=null){
	    		      	// The previous page's player is reset and released before a new one is
	    		      	// created for this page; mPlayer stays null if the page has no sound.
	    		      	mPlayer.reset();
						mPlayer.release();
						mPlayer = null;
	    		      }
					 try {                         
		                    	   fis2 = new FileInputStream(context.getExternalFilesDir(null)+"/"+app.getStoryId()+"/sdata_"+finalLanguage+".dat");                    	
		                    	   zip = new ZipFile(context.getExternalFilesDir(null)+"/"+app.getStoryId()+"/sdata_"+finalLanguage+".dat");
		                    	 	 		                    	 
		                    	   zis2 = new ZipInputStream(fis2);                    
		                    	   while ((ze2 = zis2.getNextEntry()) != null) {                             
		                    		   // For example, position 0 looks for "01.mp3" and position 9
		                    		   // looks for "010.mp3".
		                    		   if (ze2.getName().equals("0"+(position+1)+".mp3")){                     			                               			                  		   
		                    			   
		                    			   in= zip.getInputStream(ze2);
		                    			   File dir = new File(context.getExternalFilesDir(null)+"/"+app.getStoryId());
		                    	    		   // Writes over the same temp.mp3 used for the first
		                    	    		   // page; the previous player was already released
		                    	    		   // above.
		                    	    		   newFile = new File(dir, "temp.mp3");
		                    	    		   newFile.createNewFile(); 
	                    			 	out = new FileOutputStream(newFile);
	                    			 	IOUtils.copy(in, out);
	                    			 	out.close();
	                            	    	if(newFile.exists()){
	                            	    	 	mPlayer = MediaPlayer.create(context, Uri.parse(newFile.getPath()));
	                            	    		mPlayer.start();                         	    		   	
		                     	    		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {        	    		   		
		                     					@Override
		                     					public void onCompletion(MediaPlayer mp) {                     		
			                     					// Reads nextPage when the sound ends, so it uses the value
			                     					// set by the latest page selection.
			                     					viewPager.setCurrentItem(nextPage);
		                     					}
		                     				});
	                            	    	}else{
	                            	    		Log.i("TalesDebug", "File doesn't exist!!");
	                            	    	}  
		                    		   break;
		                    		   }                    	   
		                    	   } 
		                    	   // Both handles to the archive are closed after each selection,
		                    	   // so every page change reopens the archive and scans it again.
		                    	   zis2.close();
		                    	   zip.close();
		                    	   in = null;
		                    	   System.gc();
	                    	 		 
	                           } catch (IOException e) {
	                               e.printStackTrace();
	                           }    						                   
	                          
			}			
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}			
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});			
        }
		
		/**
		 * The panel starts visible with show set to true, so the first tap on the button hides it.
		 */
		private void initPopup() {

	          final SlidingPanel popup = (SlidingPanel) findViewById(R.id.popup_window);
	          popup.setVisibility(View.VISIBLE);

	          animShow = AnimationUtils.loadAnimation(context, R.anim.popup_show);
	          animHide = AnimationUtils.loadAnimation(context, R.anim.popup_hide);

	          final ImageButton showButton = (ImageButton) findViewById(R.id.show_popup_button);

	          showButton.setOnClickListener(new View.OnClickListener() {
	              public void onClick(View view) {
	                  if (!show) {
	                	  popup.setVisibility(View.VISIBLE);
	                      popup.startAnimation(animShow);
	                      show = true;
	                      showButton.setBackgroundResource(R.drawable.collapse);	                      
	                  } else {	                      
	                      // The panel is set to GONE right after its hide animation starts, while
	                      // the show branch makes the panel visible before animating it.
	                      popup.startAnimation(animHide);
	                      show = false;	                      
	                      popup.setVisibility(View.GONE);
	                      showButton.setBackgroundResource(R.drawable.collapse1);	                      
	                  }
	              }
	          });
	      }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the loading dialog if the activity ends while it is still showing.
		dismissProgressDialog();
	}

	
	/**
	 * Builds one view per page from the shared list: the page image, a play/pause icon shown
	 * briefly after a tap, and an ad banner.
	 */
	private class CustomAdapter extends PagerAdapter {
		
		ArrayList<HashMap<String, String>> data;
		Context context;
		LayoutInflater inflater;
		Bitmap bitmap = null;
	 
		public CustomAdapter(Context context,ArrayList<HashMap<String, String>> data) {
			this.context = context;
			this.data = data;
		}
 
		@Override
		public int getCount() {
			return data.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
				
				HashMap<String, String> page = new HashMap<String, String>();
								
				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View viewItem = inflater.inflate(R.layout.story_item, container, false);
				final ViewHolder mHolder = new ViewHolder();
				mHolder.imageView = (ImageView) viewItem.findViewById(R.id.imageView1);
				mHolder.playpause = (ImageView) viewItem.findViewById(R.id.playpause);
				mHolder.mAdView = (AdView) viewItem.findViewById(R.id.adView);
				
				// Requests an ad only on Android versions newer than FROYO.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					AdRequest adRequest = new AdRequest.Builder().build();
					mHolder.mAdView.loadAd(adRequest);
					mHolder.mAdView.setAdListener(new AdListener() {			
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							// Once the ad has loaded, it is raised above the page image so it
							// draws on top.
							mHolder.mAdView.bringToFront();
						}
					});
				}																
				
				// Tapping the image toggles playback and briefly shows the play/pause icon
				mHolder.imageView.setOnClickListener(new View.OnClickListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {							
							// Acts on the shared mPlayer, which holds the sound of the selected
							// page, if it has one.
							if (mPlayer == null)
								return;
							// Starting shows the play icon and pausing shows the pause icon;
							// either way the icon fades and is hidden after 1500 ms.
							if (!mPlayer.isPlaying()){
								 	mHolder.playpause.setImageResource(R.drawable.play);
								 	mHolder.playpause.setVisibility(View.VISIBLE);
									mPlayer.start();
									mHolder.playpause.setAnimation(fadeOutAnim);									
									fadeOutAnim.start();
									Handler handler = new Handler();
						            handler.postDelayed(new Runnable() {                           
						            	public void run() {
						            		mHolder.playpause.setVisibility(View.GONE);                                   	    
						            	}
						            }, 1500);
								}else {	
									mHolder.playpause.setImageResource(R.drawable.pause);
									mHolder.playpause.setVisibility(View.VISIBLE);									
						          	mPlayer.pause();
						          	mHolder.playpause.setAnimation(fadeOutAnim);
						          	fadeOutAnim.start();
						          	 Handler handler = new Handler();
							            handler.postDelayed(new Runnable() {                           
							            	public void run() {
							            		mHolder.playpause.setVisibility(View.GONE);                                   	    
							            	}
							            }, 1500);
								}						
					}
				});					
				page = data.get(position);				
				try {					
					  // Decodes the page's Base64 image string into a bitmap. Any failure is
					  // caught, and the image view is left empty.
					  byte[] encodeByte = Base64.decode(page.get(IMAGE), Base64.DEFAULT);
					  bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);										 
					  mHolder.imageView.setImageBitmap(bitmap);
				} catch(Exception e) {
					e.getMessage();
					
				}																		
				bitmap = null;
				System.gc();
				// The view is both added to the container and returned as the page key, and
				// isViewFromObject matches them by identity.
				container.addView(viewItem, 0);
				return viewItem;
			}
		
		   @Override
		    public boolean isViewFromObject(View view, Object object) {
		        return view == object;
		    }

		    @Override
		    public void destroyItem(ViewGroup container, int position, Object object) {
		        // Removes the page view once it falls outside the pager's offscreen limit;
		        // instantiateItem builds a fresh one if the page comes back.
		        container.removeView((View) object);
		    }

		    @Override
		    public Parcelable saveState() {
		        // Returning null means the adapter keeps no state across a restore; pages are
		        // rebuilt from the list.
		        return null;
		    }
		    
		    private class ViewHolder {		      
		      private ImageView imageView;
		      private AdView mAdView;
		      private ImageView playpause;		      
		    }
		    
		   
	}
	
}
