/*
 * Shows the details screen for one store app, found by the package name in the "packagename" extra
 * or in the "id" query parameter of the launching URI. The app is taken from the shared AppList
 * when it is already there. Otherwise, with a valid account, it is fetched asynchronously and the
 * views are filled in the callback; without one, login opens and this screen closes. updateViews
 * binds the RemoteAppInfo to a view holder so AppStoreUtils can drive the install button, progress
 * bars and rating, and it wires rating and install actions that re-check the account on each use.
 * onDestroy releases that binding.
 */
package cn.solvodor.indroidsync.appstore.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.ClientDataKeeper;
import cn.solvodor.indroidsync.appstore.model.AccountRegData;
import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.AppStoreUtils;
import cn.solvodor.indroidsync.appstore.model.AppUtils;
import cn.solvodor.indroidsync.appstore.model.RemoteAppInfo;
import cn.solvodor.indroidsync.appstore.view.HorizontalListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AppInfoActivity extends ActionBarActivity {
	private static final String TAG = "AppManager.AppInfoActivity";
	private ImageView mIconIv = null;
	private TextView mAppNameTv = null;
	private TextView mDevNameTv = null;
	private Button mStatusBtn = null;
	/**
	 * Holder handed to AppStoreUtils and RemoteAppInfo; initViews fills only its progress bars,
	 * install button and rating bar.
	 */
	private AppStoreUtils.AppViewHolder mViewHolder;
	HorizontalListView mAppScreenshotGallery = null;
	BaseAdapter mAppScreenshotAdapter = null;
	private RatingBar mAppRatingShowRb = null;
	private TextView mAppRatingCountTv = null;
	private TextView mAppUpdateTimeTv = null;
	private TextView mAppDownloadCountTv = null;
	private TextView mAppSizeTv = null;
	private TextView mAppDescriptionTv = null;
	private TextView mAppChanglogTv = null;
	private RatingBar mAppRatingRb = null;
	private TextView mDevWebsiteTv = null;
	private TextView mDevEmailTv = null;

	/**
	 * The same placeholder is shown while loading, for an empty URI and on failure; images are
	 * cached in memory and on disk, and both the icon and the screenshots use these options.
	 */
	private DisplayImageOptions options = null;
	private ImageLoader myImageLoader = null;
	/**
	 * Null until the app is found or retrieved; updateViews and the screenshot adapter both check
	 * for this.
	 */
	private RemoteAppInfo mApkInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appstore_app_info_activity);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.app_manager_main)));

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_for_empty)
				.showImageForEmptyUri(R.drawable.img_for_empty)
				.showImageOnFail(R.drawable.img_for_empty).cacheInMemory(true)
				.cacheOnDisc(true).build();
		myImageLoader = ImageLoader.getInstance();

		// Must run before updateViews, because updateViews, and the retrieval callback that calls
		// it, dereference these view fields.
		initViews();
		Intent it = getIntent();
		String packageName = it.getStringExtra("packagename");
		// The URI query is consulted only when the extra is missing or empty, e.g. a view intent
		// whose data carries ?id=<package>.
		if ((packageName == null || "".equals(packageName)) && it.getData() != null) {
			packageName = it.getData().getQueryParameter("id");
		}
		if (packageName == null || "".equals(packageName)) {
			Log.w(TAG, "No PackageName!!");
			finish();
			return;
		}

		// Reuses the entry already loaded by the list screen, so no request is made for it.
		mApkInfo = AppList.getList().findRemoteAppByPackage(packageName);
		if (mApkInfo != null) {
			Log.d(TAG, "Find app from exist apps : " + packageName);
			updateViews();
			AppStoreUtils.checkRating(this, mApkInfo);
		} else {
			Log.d(TAG, "No such app in exist apps : " + packageName);
			AccountRegData account = ClientDataKeeper
					.readAccountRegData(this);
			// Retrieval needs an account, so the screen finishes rather than staying with empty
			// views.
			if (!account.isValid()) {
				startLogin();
				finish();
				return;
			}
			// The callback replaces mApkInfo and then repeats the same steps as the cached branch
			// above.
			AppStoreUtils.retrieveAppInfo(account, packageName,
					new AppStoreUtils.RetrieveAppInfoHandler.OnAppInfoRetrievedListener() {

						@Override
						public void onAppInfoRetrieved(String packageName,
								RemoteAppInfo appInfo) {
							mApkInfo = appInfo;
							updateViews();
							AppStoreUtils.checkRating(AppInfoActivity.this,
									mApkInfo);
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * The screenshot adapter is attached while mApkInfo is still null, so the gallery stays empty
	 * until updateViews notifies it.
	 */
	private void initViews() {
		mIconIv = (ImageView) findViewById(R.id.appstore_appinfo_icon_iv);
		mAppNameTv = (TextView) findViewById(R.id.appstore_appinfo_name_tv);
		mDevNameTv = (TextView) findViewById(R.id.appstore_appinfo_developer_name_tv);
		mStatusBtn = (Button) findViewById(R.id.appstore_appinfo_operate_btn);
		mAppScreenshotGallery = (HorizontalListView) findViewById(R.id.appstore_appinfo_gallery);
		mAppScreenshotAdapter = new ImageAdapter(this);
		mAppScreenshotGallery.setAdapter(mAppScreenshotAdapter);
		mAppRatingShowRb = (RatingBar) findViewById(R.id.appstore_appinfo_rating_rb);
		mAppRatingCountTv = (TextView) findViewById(R.id.appstore_appinfo_rating_count_tv);
		mAppUpdateTimeTv = (TextView) findViewById(R.id.appstore_appinfo_update_time_tv);
		mAppDownloadCountTv = (TextView) findViewById(R.id.appstore_appinfo_download_count_tv);
		mAppSizeTv = (TextView) findViewById(R.id.appstore_appinfo_app_size_tv);
		mAppDescriptionTv = (TextView) findViewById(R.id.appstore_appinfo_description_tv);
		mAppChanglogTv = (TextView) findViewById(R.id.appstore_appinfo_changelog_tv);
		mAppRatingRb = (RatingBar) findViewById(R.id.appstore_appinfo_rating_click_rb);
		mDevWebsiteTv = (TextView) findViewById(R.id.appstore_appinfo_developer_url_tv);
		mDevEmailTv = (TextView) findViewById(R.id.appstore_appinfo_developer_mail_tv);
		mViewHolder = new AppStoreUtils.AppViewHolder();
		mViewHolder.indeterminateProgress = (ProgressBar) findViewById(R.id.indeterminate_progress);
		mViewHolder.progress = (ProgressBar) findViewById(R.id.progress);
		mViewHolder.install = mStatusBtn;
		mViewHolder.rating = mAppRatingShowRb;
	}

	private void updateViews() {
		if (mApkInfo == null) {
			Log.d("WPJ", "getParcelableExtra null");
			return;
		}
		// Binds this screen's holder to the app so that state changes for it reach these views; a
		// list row can take the app over later, which onDestroy checks.
		mApkInfo.setViewHolder(mViewHolder);
		Log.d("WPJ", "soft icon url:" + mApkInfo.getIconUrl());
		myImageLoader.displayImage(mApkInfo.getIconUrl(), mIconIv, options);
		mAppNameTv.setText(mApkInfo.getName());
		mDevNameTv.setText(mApkInfo.getDeveloperName());
		mAppRatingCountTv.setText("" + mApkInfo.getRatingCount());
		mAppUpdateTimeTv.setText(mApkInfo.getUpdateTime());
		mAppDownloadCountTv.setText(getString(R.string.appinfo_download_count,
				mApkInfo.getDownloadCount()));
		mAppSizeTv.setText(AppUtils.convertSize(mApkInfo.getRealTotalSize()));
		mAppDescriptionTv.setText(mApkInfo.getDescription());
		mAppChanglogTv.setText(mApkInfo.getChangeLog());
		// A developer URL holding the literal text "null" is shown as empty.
		mDevWebsiteTv.setText("null".equals(mApkInfo.getDeveloperUrl()) ? ""
				: mApkInfo.getDeveloperUrl());
		mDevEmailTv.setText(mApkInfo.getDeveloperMail());
		// Only changes made by the user trigger a rating, not programmatic ones. The float is
		// truncated when cast, e.g. 3.5 is sent as 3.
		mAppRatingRb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				if(fromUser) {
					AccountRegData account = ClientDataKeeper.readAccountRegData(AppInfoActivity.this);
					if(!account.isValid()) {
						startLogin();
					} else {
						AppStoreUtils.rateApp(AppInfoActivity.this, account, mApkInfo, (int)rating);
					}
				}
			}
		});
		
		// The account is read again on every click, so a login completed after this screen opened
		// takes effect without reopening it.
		mStatusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountRegData data = ClientDataKeeper.readAccountRegData(AppInfoActivity.this);
				if(!data.isValid()) {
					startLogin();
				} else {
					AppStoreUtils.downloadAndInstallApp(AppInfoActivity.this, data, mApkInfo);
				}
			}
		});

		// Sets the button, progress and rating from the app's state. The adapter is then notified
		// because getCount now sees a non-null mApkInfo.
		AppStoreUtils.updateAppViewState(mApkInfo, mViewHolder);
		mAppScreenshotAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Refreshes the rating count and view state, and hides the rating region once the user has
	 * rated (user rating above 0). Expects mApkInfo to be set.
	 */
	public void updateRating() {
		mAppRatingCountTv.setText("" + mApkInfo.getRatingCount());
		AppStoreUtils.updateAppViewState(mApkInfo, mViewHolder);
		if(mApkInfo.getUserRating() > 0) {
			findViewById(R.id.rating_region).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rating_region).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unbinds the shared app from this screen's views, unless a list row has taken it since.
		if (mApkInfo != null && mApkInfo.getViewHolder() == mViewHolder) {
			mApkInfo.setViewHolder(null);
		}
		super.onDestroy();
	}
	
	/**
	 * Opens login on top of this screen without finishing it.
	 */
	private void startLogin() {
		Intent login = new Intent();
		login.setClass(this, LoginActivity.class);
		this.startActivity(login);
	}

	/**
	 * Reads the screenshot URLs straight from the outer mApkInfo, so it has nothing to show until
	 * that is set.
	 */
	public class ImageAdapter extends BaseAdapter {
		/** The parent context */
		private Context mContext;

		LayoutInflater mInflater = null;

		public ImageAdapter(Context c) {
			mContext = c;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mApkInfo == null ? 0 : mApkInfo.getScreenshotUrls().size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the URL.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// The ImageView is stored as the tag, so a recycled view needs no further lookup.
			if (view == null) {
				view = mInflater.inflate(
						R.layout.appstore_app_info_screenshot_item, null);
				final ImageView iv = (ImageView) view
						.findViewById(R.id.appstore_appinfo_screenshot_iv);
				view.setTag(iv);
			}
			// Reloads the image on every call, because a recycled view may still show another
			// screenshot.
			myImageLoader.displayImage(mApkInfo.getScreenshotUrls().get(
					position), (ImageView) view.getTag(), options);
			return view;
		}
	}
}
