/*
 * Supplies the drawer's list and wires it to the host activity's DrawerLayout and toolbar.
 * onAttach keeps the activity as the click callback and onCreateView builds a plain white list.
 * The activity must then call setUp before closeDrawer or a configuration change, since both use
 * the layout and the toggle that setUp stores.
 */
package com.quavozo.tales.other;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavozo.tales.R;

/**
 * The navigation drawer: English, Gujarati, Hindi, Settings and My Library. A tap closes the
 * drawer and reports the row's position to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Positions follow the adapter array: 0 English, 1 Gujarati, 2 Hindi, 3 Settings, 4 My
         * Library.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, new String[] {
                        getString(R.string.eng), getString(R.string.guj),
                        getString(R.string.hin), Constants.NAVIGATION_SETTING,
                        Constants.NAVIGATION_LIBRARY }));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is told to close before the activity hears of the tap, so it shuts
                // whatever the callback goes on to do.
                closeDrawer();
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return list;
    }

    /**
     * Joins the drawer to its layout and to the toolbar's drawer button.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The fragment's own container view is the drawer that closeDrawer and isDrawerOpen act
        // on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, while no layout is stored.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toolbar's drawer button in step with the drawer after rotation and similar
        // changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
}
