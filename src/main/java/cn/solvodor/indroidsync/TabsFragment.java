/*
 * Shows three pages of child fragments in a ViewPager, with a tab strip above it. onCreate fills
 * mFragmentTabs. onActivityCreated then finds the pager and strip in the inflated layout, gives
 * the pager a FragmentTabAdapter, and links the strip to the pager. The adapter reads
 * mFragmentTabs for page count, titles and new page instances. The selected page index is saved
 * under "CurrentTab" and put back when the view state is restored.
 */
package cn.solvodor.indroidsync;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

public class TabsFragment extends Fragment {

	private static final String TAG = "TabsFragment";

	private FragmentTabAdapter mAdapter;
	private PagerSlidingTabStrip mTabView;
	private ViewPager mPager;
	private ArrayList<FragmentTab> mFragmentTabs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "OnCreate!!");

		// The list must be filled before onActivityCreated builds the adapter, because the
		// adapter's count and titles come from it.
		mFragmentTabs = new ArrayList<TabsFragment.FragmentTab>();

		fillFragmentTabs(mFragmentTabs);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "OnCreateView!!");

		return inflater.inflate(R.layout.fragment_tabs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "OnActivityCreated!!");

		mTabView = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		mPager = (ViewPager) getView().findViewById(R.id.pager);

		// The child fragment manager nests the page fragments under this fragment instead of the
		// activity.
		mAdapter = new FragmentTabAdapter(getChildFragmentManager());

		mPager.setAdapter(mAdapter);

		// The strip takes its tab titles from the pager's adapter, so the adapter is set on the
		// pager first.
		mTabView.setViewPager(mPager);

	}

	public PagerSlidingTabStrip getTabView() {
		return mTabView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		int current = mPager.getCurrentItem();

		Log.d(TAG, "Save Current Item : " + current);

		outState.putInt("CurrentTab", current);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			int tab = savedInstanceState.getInt("CurrentTab", 0);

			Log.d(TAG, "Restore Last Item : " + tab);

			// A missing key yields page 0, and the pager only moves when the saved page differs
			// from the current one.
			if (tab != mPager.getCurrentItem()) {
				mPager.setCurrentItem(tab);
			}

		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.d(TAG, "OnAttach!!");
	}

	@Override
	public void onDetach() {
		super.onDetach();

		Log.d(TAG, "OnDetach!!");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d(TAG, "OnDestroyView!!");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "OnDestroy!!");
	}

	public class FragmentTabAdapter extends FragmentPagerAdapter {

		public FragmentTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTabs.get(position).title;
		}

		@Override
		public int getCount() {
			return mFragmentTabs.size();
		}

		/**
		 * For example, position 1 makes a new CountingFragment from its class name with the bundle
		 * holding num 2.
		 */
		@Override
		public Fragment getItem(int position) {
			FragmentTab f = mFragmentTabs.get(position);
			return Fragment.instantiate(getActivity(), f.fragment.getName(),
					f.args);
		}

	}

	public class FragmentTab {
		String title;
		Class<? extends Fragment> fragment;
		Bundle args;

		public FragmentTab() {
		}

		public FragmentTab(String _title, Class<? extends Fragment> _fragment,
				Bundle _args) {
			title = _title;
			fragment = _fragment;
			args = _args;
		}

	}

	public void fillFragmentTabs(ArrayList<FragmentTab> list) {
		// Each tab gets a fresh Bundle. If one bundle were reused, each putInt would overwrite
		// "num" and all three tabs would show 3.
		Bundle args = new Bundle();
		args.putInt("num", 1);

		list.add(new FragmentTab("F1", CountingFragment.class, args));

		args = new Bundle();
		args.putInt("num", 2);

		list.add(new FragmentTab("F2", CountingFragment.class, args));

		args = new Bundle();
		args.putInt("num", 3);

		list.add(new FragmentTab("F3", CountingFragment.class, args));
	}

	public static class CountingFragment extends Fragment {
		int mNum;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// With no arguments mNum falls back to 1, while a bundle without "num" gives 0.
			mNum = getArguments() != null ? getArguments().getInt("num") : 1;

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			TextView tv = new TextView(getActivity());
			tv.setText("Fragment #" + mNum);
			tv.setBackgroundDrawable(getResources().getDrawable(
					android.R.drawable.gallery_thumb));
			return tv;
		}

	}

}
