/*
 * Lists remote store apps from the shared AppList in pages, with pull-to-refresh, an optional ad
 * banner header and a loading footer. Fetching is done by AppStoreUtils, which is given this
 * fragment; the public show, dismiss and setListShown methods switch the header, footer and
 * loading tip. Stopping the scroll at the last row asks for the next page, and a pull clears the
 * list and fetches it again. Each row binds its RemoteAppInfo to a view holder, releasing the app
 * it showed before, and tapping the row's button checks the account before downloading or
 * installing.
 */
package cn.solvodor.indroidsync.appstore.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.ClientDataKeeper;
import cn.solvodor.indroidsync.appstore.model.AccountRegData;
import cn.solvodor.indroidsync.appstore.model.AdBannerItem;
import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.AppStoreUtils;
import cn.solvodor.indroidsync.appstore.model.RemoteAppInfo;
import cn.solvodor.indroidsync.appstore.view.AdBanner;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

@SuppressLint("NewApi")
public class AppShowFragment extends Fragment implements View.OnClickListener,
		OnRefreshListener {
	private static final String TAG = "AppStore.AppListFragment";
	/**
	 * Same placeholders as the detail screen, but icons are drawn with rounded corners of radius
	 * 20.
	 */
	private DisplayImageOptions options = null;

	private ImageLoader myImageLoader = null;

	private MyListAdapter mAdapter = null;

	private LayoutInflater mInflater = null;

	private ListView mListView;

	private View mTipConnectionFailed;

	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Written by onScroll and read by onScrollStateChanged to decide whether to load the next
	 * page.
	 */
	private boolean mIsLastRow;

	/**
	 * Set in onCreate, which runs once per fragment instance. It is cleared on the first
	 * onActivityCreated, so a recreated view does not show the loading tip again.
	 */
	private boolean mFirstCreate;

	private View mFooterLoadingTip;

	private AdBanner mAdBanner;

	private AppList mAppList;

	/**
	 * Swapped with the list by setListShown; exactly one of the two is visible.
	 */
	private View vTipLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAppList = AppList.getList();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_for_empty)
				.showImageForEmptyUri(R.drawable.img_for_empty)
				.showImageOnFail(R.drawable.img_for_empty).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(20))
				.build();

		myImageLoader = ImageLoader.getInstance();

		mFirstCreate = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.appstore_all_apps, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mListView = (ListView) getView().findViewById(R.id.list);

		vTipLoading = getView().findViewById(R.id.loading);
		mAdapter = new MyListAdapter();
		// The list is passed as parent only for layout params; the banner is not attached here.
		mAdBanner = (AdBanner) LayoutInflater.from(getActivity()).inflate(R.layout.appstore_ad_banner_header,
				mListView, false);
		mAdBanner.setOnBannerItemClickListener(new AdBanner.OnBannerItemClickListener() {
			
			@Override
			public void onBannerItemClick(AdBannerItem item) {
				Log.d(TAG, "OnItemClick : " + item.getUrl());
				if (item.getUrl() != null && !"".equals(item.getUrl())) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(item.getUrl()));
					startActivity(intent);
				}
			}
		});
		mFooterLoadingTip = mInflater.inflate(R.layout.appstore_app_list_load_footer,
				mListView, false);
		// Add and remove header/footer once so the list accepts them after the adapter is set
		mListView.addHeaderView(mAdBanner);
		mListView.addFooterView(mFooterLoadingTip);
		mListView.setAdapter(mAdapter);
		// After removal the list has no header or footer until showAdBanner or
		// showFooterLoadingView adds one.
		mListView.removeHeaderView(mAdBanner);
		mListView.removeFooterView(mFooterLoadingTip);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("WPJ", "onItemClick:" + position);
				// getItemAtPosition goes through the header-wrapped adapter, so taps on the banner
				// or the loading footer yield null and are ignored.
				RemoteAppInfo data = (RemoteAppInfo) parent.getItemAtPosition(position);
				if (data == null) {
					return;
				}
				Intent it = new Intent();
				// Sends the package under the same extra key that AppInfoActivity reads.
				it.putExtra("packagename", data.getWatchPackageName());
				it.setClass(getActivity(), AppInfoActivity.class);
				getActivity().startActivity(it);
			}
		});
		mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(
				R.id.ptr_layout);
		// The empty view is pullable too, so a refresh is still possible after a failed load.
		ActionBarPullToRefresh.from(getActivity())
				.theseChildrenArePullable(R.id.list, R.id.empty)
				.listener(this).setup(mPullToRefreshLayout);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The last row is in view when first plus visible equals the total, e.g. 15 + 5 =
				// 20. The total includes the header and footer, and an empty list never counts.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					mIsLastRow = true;
				} else {
					mIsLastRow = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading only when the scroll settles to idle gives one request per stop instead
				// of one per scroll event.
				if (mIsLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (AppStoreUtils.hasNextPage()) {
						AppStoreUtils.retrieveAppListNextPage(AppShowFragment.this);
					}
				}
			}
		});
		mTipConnectionFailed = getView().findViewById(R.id.empty);
		// The connection-failed tip is shown by the list whenever the adapter is empty.
		mListView.setEmptyView(mTipConnectionFailed);

		// Each new view starts from a cleared list and fetches the first page and the ads again
		// below.
		mAppList.clearRemoteApps();
		// The loading tip replaces the list only on first creation, until the first page arrives. A
		// recreated view keeps the list shown.
		if (mFirstCreate) {
			if (mAppList.getRemoteAppsSize() == 0) {
				setListShown(false);
			}
			mFirstCreate = false;
		}
		AppStoreUtils.retrieveAppList(this);
		AppStoreUtils.retrieveAds(this);
		setHasOptionsMenu(false);
	}

	/**
	 * Shows either the list or the loading tip, hiding the other.
	 */
	public void setListShown(boolean shown) {
		mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
		vTipLoading.setVisibility(!shown ? View.VISIBLE : View.GONE);
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Completes only an active refresh, so it can be called after any load, not only after a pull.
	 */
	public void dismissPullToRefresh() {
		if (mPullToRefreshLayout.isRefreshing()) {
			mPullToRefreshLayout.setRefreshComplete();
		}
	}

	/**
	 * The banner data is replaced on every call. The header is added only if absent, with the
	 * adapter detached first so it is added while no adapter is set, then reattached.
	 */
	public void showAdBanner(ArrayList<AdBannerItem> list) {
		mAdBanner.setData(list);
		if (mListView.getHeaderViewsCount() == 0) {
			mListView.setAdapter(null);
			mListView.addHeaderView(mAdBanner);
			mListView.setAdapter(mAdapter);
		}
	}

	public void dismissAdBanner() {
		if (mListView.getHeaderViewsCount() > 0) {
			mListView.removeHeaderView(mAdBanner);
		}
	}

	public void showFooterLoadingView() {
		// Adds the footer at most once, however often it is called.
		if (mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mFooterLoadingTip);
		}
	}

	public void dismissFooterLoadingView() {
		if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mFooterLoadingTip);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows whose state may have changed while paused, e.g. after an install started on
		// the detail screen.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		RemoteAppInfo tag = (RemoteAppInfo) v.getTag();
		final AccountRegData data = ClientDataKeeper.readAccountRegData(getActivity());
		if (!data.isValid()) {
			Intent it = new Intent();
			it.setClass(getActivity(), LoginActivity.class);
			getActivity().startActivity(it);
		} else {
			AppStoreUtils.downloadAndInstallApp(getActivity(), data, tag);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		Log.d(TAG, "Pull Down To Refresh!!");
		// Clearing before notifying empties the list at once; the fetches below refill it.
		mAppList.clearRemoteApps();
		mAdapter.notifyDataSetChanged();
		AppStoreUtils.retrieveAppList(AppShowFragment.this);
		AppStoreUtils.retrieveAds(this);
	}

	class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Positions here exclude the banner header, so position 0 is the first app.
			return mAppList.getRemoteAppsSize();
		}

		@Override
		public RemoteAppInfo getItem(int position) {
			return mAppList.getRemoteApp(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			AppStoreUtils.AppViewHolder vh;
			// A new row gets its own holder, a hidden second button and this fragment as its
			// button listener.
			if (convertView == null) {
				vh = new AppStoreUtils.AppViewHolder();
				view = mInflater.inflate(R.layout.app_list_item, parent, false);
				final TextView appNameTv = (TextView) view
						.findViewById(R.id.label);
				final TextView versionNameTv = (TextView) view
						.findViewById(R.id.description);
				RatingBar apkRb = (RatingBar) view.findViewById(R.id.rating);
				final ImageView appIconIv = (ImageView) view
						.findViewById(R.id.icon);
				Button statusOpBtn = (Button) view
						.findViewById(R.id.opertions_1);
				View uninstallBtn = view.findViewById(R.id.opertions_2);
				uninstallBtn.setVisibility(View.GONE);
				statusOpBtn.setOnClickListener(AppShowFragment.this);
				ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress);
				ProgressBar indeterminatePb = (ProgressBar) view
						.findViewById(R.id.indeterminate_progress);
				vh.rating = apkRb;
				vh.icon = appIconIv;
				vh.name = appNameTv;
				vh.versionName = versionNameTv;
				vh.install = statusOpBtn;
				vh.progress = pb;
				vh.indeterminateProgress = indeterminatePb;

				view.setTag(vh);
			} else {
				vh = (AppStoreUtils.AppViewHolder) convertView.getTag();
			}
			// A recycled row first releases the app it showed before, so updates for that app no
			// longer reach this row, which now shows another app.
			if (vh.app != null) {
				vh.app.setViewHolder(null);
			}
			RemoteAppInfo data = getItem(position);
			data.setViewHolder(vh);
			vh.app = data;
			vh.name.setText(data.getName());
			myImageLoader.displayImage(data.getIconUrl(), vh.icon, options);

			// Lets onClick find the app for this row's button.
			vh.install.setTag(data);

			// Runs after the holder is bound above, so the row shows the app's current state.
			AppStoreUtils.updateAppViewState(data);
			return view;
		}
	}
}
