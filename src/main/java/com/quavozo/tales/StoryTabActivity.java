/*
 * Shows a pager of three fragment pages with tab titles, inside the base class's drawer layout.
 * The pager adapter supplies the pages, and it picks the title array for the app's selected
 * language each time a title is asked for. The tab strip's text views get the font of that same
 * language. Analytics is told when the activity starts and stops.
 */
package com.quavozo.tales;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.quavozo.tales.other.Constants;

public class StoryTabActivity extends BaseActivity{

	PagerTabStrip tabs; 
	ViewPager viewPager;	
	View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The view is inflated with no parent and then added at index 0, so it comes first among
		// the drawer layout's children.
		rootView = getLayoutInflater().inflate(R.layout.story_tab_layout, null);
		
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		tabs = (PagerTabStrip) rootView.findViewById(R.id.pagerTitleStrip);

		// With three pages and a limit of 2, every page is within reach of any other, so all three
		// fragments stay alive while the user swipes.
		viewPager.setOffscreenPageLimit(2);
	    viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));	    
		mDrawerLayout.addView(rootView, 0);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int index) {
				viewPager.setCurrentItem(index);				
			}			
			@Override
			public void onPageScrolled(int pos, float posOff, int posOffPix) {}
			@Override
			public void onPageScrollStateChanged(int index) {}
		});		
	
		 // Use the font of the selected language for the tab titles
		 for (int i = 0; i < tabs.getChildCount(); i++) {
			 View nextChild = tabs.getChildAt(i);
			 if (nextChild instanceof TextView) {
				 TextView newTextView = (TextView) nextChild;
				 if(app.getSelect().equals(Constants.LANG_ENGLISH)) {
					 newTextView.setTypeface(Typeface.DEFAULT);
				 } else if(app.getSelect().equals(Constants.LANG_GUJARATI)) {
					 newTextView.setTypeface(Typeface.createFromAsset(getAssets(),"shruti.ttf"));
				 } else {
					 newTextView.setTypeface(Typeface.createFromAsset(getAssets(),"hin.ttf"));
				 }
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
	
	class TabsPagerAdapter extends FragmentStatePagerAdapter {
		
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int index) {
 
            // Any index outside 0 to 2 returns null, so getCount must stay at 3 to match the
            // switch cases.
            Fragment fragment = null; 
            switch (index) {
            case 0:
                fragment =  new PopularClass();
                break;  
            case 1:    
                fragment = new FreeClass();
                break;  
            case 2:
                fragment = new PaidClass();
                break;
            }   
            return fragment;
        }
        
        String[] titles;       
        @Override
        public CharSequence getPageTitle(int position) {   
       	    // The title array is loaded again on every call for the current language, and position
       	    // indexes it directly, so each of the three arrays needs at least three entries.
       	    if (app.getSelect().equals(Constants.LANG_ENGLISH))
           		titles = getApplicationContext().getResources().getStringArray(R.array.eng_tabs);	
           	else if(app.getSelect().equals(Constants.LANG_GUJARATI))
           		titles = getApplicationContext().getResources().getStringArray(R.array.guj_tabs);	
           	else 
           		titles = getApplicationContext().getResources().getStringArray(R.array.hindi_tabs);
            return titles[position];
        }
 
        @Override
        public int getCount() {
            // This fixed count must match both the cases in getItem and the length of the title
            // arrays.
            return 3;
        }
    }
}
