/*
 * Settings screen whose layout is added into the drawer layout, storing two choices in the
 * "AutoUpdate" shared preferences. On creation, stored values fill the auto-update label and the
 * daily switch. Tapping the auto-update row opens a three-choice radio dialog that saves both the
 * chosen index (0–2) and its label. Toggling the switch saves 1 or 0. Home and back both close the
 * screen with a slide animation, and onResume sets backMode to 2.
 */
package com.quavozo.tales;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;

public class Settings extends BaseActivity
{
	// Auto-update
	public static final String MyPREFERENCES = "AutoUpdate";
	/**
	 * auto_id holds the radio index 0–2, auto_text holds the label shown for it, and daily_noti
	 * holds 1 for on or 0 for off.
	 */
	public static final String auto_id = "AutoId";
	public static final String auto_text = "AutoText";
	public static final String daily_noti = "daily";
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	LinearLayout autoLayout;
	TextView autoStatus,timeStatus;
	/**
	 * Defaults used when nothing is saved: this label, index 0, and the switch on.
	 */
	String radioText = "Do not auto-update data";
	int radioId = 0,dailyCheck;
	Switch daily;
	boolean dailyStatus = true;
	int mHour,mMinute,updateHour,updateMinute;
	SimpleDateFormat HOUR = new SimpleDateFormat("H:mm");
	SimpleDateFormat hour = new SimpleDateFormat("hh:mm a");
	String oldTime,newTime,displayTime,dailyTime;
	Context context;
	View rootView = null;
	AppClass app;
	private TextView toolbar_title;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Inflated without a parent; it is added at index 0 of mDrawerLayout only after its views
		// are filled from preferences.
		rootView = getLayoutInflater().inflate(R.layout.settings, null);
		
		context = this;
		setSupportActionBar(toolbar);
		app = (AppClass) getApplication();

		toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
		toolbar_title.setTypeface(Typeface.DEFAULT);
		toolbar_title.setText("Settings");

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Must run before setAutoUpdateOption and setDailyNotify, which write to autoStatus and
		// daily; sp must also be set before they run.
		findViews(rootView);
		sp = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		setAutoUpdateOption();
		setDailyNotify();
		mDrawerLayout.addView(rootView, 0);
		
		// Auto update data
		autoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.auto_update);
				dialog.setTitle("Auto-update data");

				final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
				Button cancel = (Button) dialog.findViewById(R.id.cancel);
				
				// Read again each time the dialog opens so the saved choice is preselected. An
				// index outside 0–2 leaves nothing checked.
				if (sp.contains(auto_id))
					radioId = sp.getInt(auto_id, 0);
				if (radioId == 0)
					radioGroup.check(R.id.radio0);
				else if (radioId == 1)
					radioGroup.check(R.id.radio1);
				else if (radioId == 2)
					radioGroup.check(R.id.radio2);

				cancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				// Attached after the preselection, so that the initial check() does not fire this
				// listener and save again.
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						// The chosen button's text is both shown and stored, so later starts can
						// display it without mapping the index back to a label.
						RadioButton rd = (RadioButton) dialog.findViewById(checkedId);
						autoStatus.setText(rd.getText().toString());
						editor = sp.edit();
						if (checkedId == R.id.radio0)
							editor.putInt(auto_id, 0);
						else if (checkedId == R.id.radio1)
							editor.putInt(auto_id, 1);
						else if (checkedId == R.id.radio2)
							editor.putInt(auto_id, 2);
						editor.putString(auto_text, rd.getText().toString());
						// commit writes to preferences synchronously before the dialog closes.
						editor.commit();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		
		// Set after setDailyNotify has restored the switch, so restoring the saved state does not
		// write it back.
		daily.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				sp = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
				if (isChecked)
				{
					editor = sp.edit();
					editor.putInt(daily_noti, 1);
					editor.commit();
				}
				else
				{
					editor = sp.edit();
					editor.putInt(daily_noti, 0);
					editor.commit();
				}
			}
		});
	}

	private void findViews(View v)
	{
		autoLayout = (LinearLayout) v.findViewById(R.id.autoLayout);
		autoStatus = (TextView) v.findViewById(R.id.autoStatus);
		daily = (Switch) v.findViewById(R.id.daily);
		timeStatus = (TextView) v.findViewById(R.id.timeStatus);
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
			case android.R.id.home:
				// Closes the screen on the up arrow; super is still called afterwards.
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Replaces the drawer icon with the up arrow on this screen.
		mNavigationDrawerFragment.getDrawerToggle().setDrawerIndicatorEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void setDailyNotify()
	{
		// With no stored key the switch uses the default true. A stored value other than 1 turns
		// it off.
		if (sp.contains(daily_noti))
		{
			dailyCheck = sp.getInt(daily_noti, 0);
			if (dailyCheck == 1)
				dailyStatus = true;
			else
				dailyStatus = false;
			
			daily.setChecked(dailyStatus);
		}
		else
		{
			daily.setChecked(dailyStatus);
		}
	}

	private void setAutoUpdateOption()
	{
		if (sp.contains(auto_id))
		{
			radioId = sp.getInt(auto_id, 0);
			// A saved index without a saved label shows an empty string.
			radioText = sp.getString(auto_text, "");
			autoStatus.setText(radioText);
		}
		else
		{
			autoStatus.setText(radioText);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// backMode is inherited from BaseActivity and is set again on every resume.
		backMode = 2;
	}
}
