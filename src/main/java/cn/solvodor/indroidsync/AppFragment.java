/*
 * Builds a two-tab screen on TabsFragment. The first tab shows AppListFragment and the second
 * shows AppShowFragment, and each tab takes its title from a string resource. Once the activity
 * exists, the tab indicator gets the app manager colour.
 */
package cn.solvodor.indroidsync;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import cn.solvodor.indroidsync.appmanager.AppListFragment;
import cn.solvodor.indroidsync.appstore.activity.AppShowFragment;

import java.util.ArrayList;

public class AppFragment extends TabsFragment {

	/**
	 * The order of adds sets the tab order, so index 0 holds the app list and index 1 holds the
	 * store.
	 */
	@Override
	public void fillFragmentTabs(ArrayList<FragmentTab> tabs) {
		FragmentTab tab0 = new FragmentTab();
		tab0.title = getResources().getString(R.string.my_apps);
		tab0.fragment = AppListFragment.class;
		tabs.add(tab0);
		FragmentTab tab1 = new FragmentTab();
		tab1.title = getResources().getString(R.string.app_store);
		tab1.fragment = AppShowFragment.class;
		tabs.add(tab1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getTabView().setIndicatorColorResource(R.color.app_manager_main);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast assumes the host is an ActionBarActivity. The logo, colour and title are set
		// again on every resume, so they are restored whenever this fragment comes back to the
		// front.
		ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
		ab.setLogo(R.drawable.ic_logo_app_manager);
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.app_manager_main)));
		ab.setTitle(R.string.app_manager);
	}
}
