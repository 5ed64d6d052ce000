/*
 * Shows the device manager and the app manager as two swipeable pages of a ViewPager. The action
 * bar's title, logo and colour follow the page shown. They are set again after each adapter update
 * and when the fragments resume.
 */
package cn.solvodor.indroidsync;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;

import cn.solvodor.indroidsync.view.ZoomOutPageTransformer;

/**
 * The launcher: the device manager and the app manager as the two pages of a ViewPager.
 */
public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Page 0 is SyncFragment; every other position is AppFragment.
				return position == 0 ? new SyncFragment() : new AppFragment();
			}

			@Override
			public int getCount() {
				// Only positions 0 and 1 exist.
				return 2;
			}

			/** Runs once the pages' fragments are added and on each page change. */
			@Override
			public void finishUpdate(ViewGroup container) {
				super.finishUpdate(container);
				// The container the adapter gets is the pager itself, so the cast holds.
				showActionBarOf(((ViewPager) container).getCurrentItem());
			}
		});
		// true draws pages in reverse order, so the page in front stays on top while the
		// transformer zooms.
		pager.setPageTransformer(true, new ZoomOutPageTransformer());
	}

	/** Both pages are resumed at once and each sets the action bar; the page shown keeps it. */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		showActionBarOf(((ViewPager) findViewById(R.id.main_pager)).getCurrentItem());
	}

	private void showActionBarOf(int page) {
		ActionBar ab = getSupportActionBar();
		// Page 0 gets the device manager's look; any other page gets the app manager's.
		ab.setTitle(page == 0 ? R.string.device_manager : R.string.app_manager);
		ab.setLogo(page == 0 ? R.drawable.ic_logo_device_manager : R.drawable.ic_logo_app_manager);
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				page == 0 ? R.color.device_manager_main : R.color.app_manager_main)));
	}
}
