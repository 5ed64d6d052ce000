package cn.solvodor.indroidsync;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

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
				return position == 0 ? new SyncFragment() : new AppFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		pager.setPageTransformer(true, new ZoomOutPageTransformer());
	}
}
