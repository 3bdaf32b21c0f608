/*
 * Holds process-wide state shared by the activities, which reach it by casting getApplication():
 * the selected language code, a story id, the base API address, an hour and minute, the activity
 * context last registered, and one MediaPlayer. resetPlayer replaces the player instance, so
 * callers must fetch it again with getPlayer afterwards. decodeFile turns an image read from a zip
 * stream into a Base64 PNG string.
 */
package com.quavozo.tales;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;

public class AppClass extends Application {
	/**
	 * Language code; BaseActivity tests it for "eng" and "guj" and treats any other value,
	 * including this initial empty string, as the third language.
	 */
	String select = "";
	String storyId = "";
	/**
	 * Base address; callers append a "story&task=..." suffix to form each request.
	 */
	String mainUrl = "http://stories.example/api_new/storytales/index.php?view=";
	int hour,minute;
	Context context;
	MediaPlayer player;
	ProgressDialog progress;
	
	public int getHour()
	{
		return hour;
	}
	
	public void setHour(int hour)
	{
		this.hour = hour;
	}
	
	public int getMinute()
	{
		return minute;
	}
	
	public void setMinute(int minute)
	{
		this.minute = minute;
	}

	public String getMainUrl()
	{
		return mainUrl;
	}
	
	public void setMainUrl(String mainUrl)
	{
		this.mainUrl = mainUrl;
	}
	
	public String getStoryId()
	{
		return storyId;
	}
	
	public void setStoryId(String storyId)
	{
		this.storyId = storyId;
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public AppClass() {
        // Created here, so getPlayer returns a usable instance until setPlayer replaces it.
        this.player = new MediaPlayer();
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }
    
    /*
     * Show Toast message
     */
    public void showToast(String msg) {
    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

	/**
	 * A released player cannot be reused, so a new one takes its place; any reference to the old
	 * player held elsewhere is stale after this call.
	 */
	public void resetPlayer() {
		player.stop();
		player.release();
		this.player = new MediaPlayer();
	}
/**
 * This method converts an image from the ZipInputStream into a Base64 encoded PNG string.
 * */
	String decodeFile(ZipInputStream zis) {
		// Decode image at half size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Halves each dimension, so an 800x600 image decodes as 400x300, a quarter of the pixels.
		o.inSampleSize = 2;
		Bitmap mBackground = BitmapFactory.decodeStream(zis, null, o);
		
		// image Bitmap to byte[]
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		// PNG is lossless, so the quality value 100 has no effect on the output.
		mBackground.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		byte[] byte_arr = baos.toByteArray();		
		String temp = Base64.encodeToString(byte_arr, Base64.DEFAULT);
		
		//recycle the Bitmap image
		mBackground.recycle();
		// Only a hint to the runtime; collection is not guaranteed.
		System.gc();
		return temp;
	}
}
