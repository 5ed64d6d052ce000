package cn.solvodor.indroidsync.appstore;

import static cn.solvodor.indroidsync.appstore.StoreRun.await;
import static cn.solvodor.indroidsync.appstore.StoreRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import cn.solvodor.indroidsync.R;
import cn.solvodor.indroidsync.appstore.activity.AppInfoActivity;
import cn.solvodor.indroidsync.appstore.activity.AppShowFragment;
import cn.solvodor.indroidsync.appstore.activity.LoginActivity;
import cn.solvodor.indroidsync.appstore.activity.RegisterActivity;
import cn.solvodor.indroidsync.appstore.model.AppList;
import cn.solvodor.indroidsync.appstore.model.AppStoreUtils;
import cn.solvodor.standin.StoreRoutes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private final AppList mApps = AppList.getList();

	@Before
	public void setUp() throws Exception {
		StoreRun.reset();
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void storeListPagesOnScrollEndShowsAdsRefreshesAndFails() throws Exception {
		AppShowFragment store = new AppShowFragment();
		StoreRun.show(store);
		final ListView list = store.getListView();
		await(() -> mApps.getRemoteAppsSize() == 10 && list.getHeaderViewsCount() == 1);
		assertTrue(AppStoreUtils.hasNextPage());

		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScroll(list, list.getCount() - 4, 4, list.getCount());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> mApps.getRemoteAppsSize() == 12);
		assertFalse(AppStoreUtils.hasNextPage());

		final PullToRefreshLayout layout = (PullToRefreshLayout) store.getView().findViewById(R.id.ptr_layout);
		StoreRun.pull(layout, list);
		assertTrue(layout.isRefreshing());
		await(() -> !layout.isRefreshing() && mApps.getRemoteAppsSize() == 10);

		StoreRoutes.sDown = true;
		StoreRun.pull(layout, list);
		await(() -> !layout.isRefreshing() && list.getHeaderViewsCount() == 0);
		assertEquals(View.VISIBLE, store.getView().findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void appDetailsFromListFromExtraAndFromUri() throws Exception {
		AppShowFragment store = new AppShowFragment();
		StoreRun.show(store);
		ListView list = store.getListView();
		await(() -> mApps.getRemoteAppsSize() == 10);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent details = nextStarted();
		assertEquals("com.gowatch.weather", details.getStringExtra("packagename"));
		AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, details).setup().get();
		assertEquals("Weather", text(info, R.id.appstore_appinfo_name_tv));
		assertEquals("82KB", text(info, R.id.appstore_appinfo_app_size_tv));
		ViewGroup gallery = (ViewGroup) info.findViewById(R.id.appstore_appinfo_gallery);
		assertEquals(2, ((ViewGroup) gallery.getChildAt(0)).getChildCount());
		RatingBar rate = (RatingBar) info.findViewById(R.id.appstore_appinfo_rating_click_rb);
		rate.getOnRatingBarChangeListener().onRatingChanged(rate, 4, true);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		mApps.clearRemoteApps();
		Intent byExtra = new Intent().putExtra("packagename", "com.gowatch.compass");
		assertTrue(Robolectric.buildActivity(AppInfoActivity.class, byExtra).setup().get().isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(StoreRun.login(StoreRun.EMAIL, "secret1"));
		final AppInfoActivity byExtraInfo = Robolectric.buildActivity(AppInfoActivity.class, byExtra).setup().get();
		await(() -> "Compass".equals(text(byExtraInfo, R.id.appstore_appinfo_name_tv)));
		assertEquals("", text(byExtraInfo, R.id.appstore_appinfo_developer_url_tv));

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("zwatch://appinfo?id=com.gowatch.timer"));
		assertEquals(AppInfoActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		final AppInfoActivity byUri = Robolectric.buildActivity(AppInfoActivity.class, view).setup().get();
		await(() -> "Timer".equals(text(byUri, R.id.appstore_appinfo_name_tv)));
	}

	@Test
	public void ratingNeedsLoginAndRefreshesTheCount() throws Exception {
		assertTrue(StoreRun.login(StoreRun.EMAIL, "secret1"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("zwatch://appinfo?id=com.gowatch.heartrate"));
		final AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, view).setup().get();
		await(() -> "1".equals(text(info, R.id.appstore_appinfo_rating_count_tv)));
		assertEquals(View.VISIBLE, info.findViewById(R.id.rating_region).getVisibility());
		RatingBar rate = (RatingBar) info.findViewById(R.id.appstore_appinfo_rating_click_rb);
		rate.getOnRatingBarChangeListener().onRatingChanged(rate, 3, true);
		await(() -> "2".equals(text(info, R.id.appstore_appinfo_rating_count_tv)));
		assertEquals("Thanks for rating", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, info.findViewById(R.id.rating_region).getVisibility());
	}

	@Test
	public void loginRejectsBadInputAndWrongPasswordAndRegisterThenLogin() throws Exception {
		String invalid = RuntimeEnvironment.getApplication().getString(R.string.tip_invalid_email_password);
		assertFalse(StoreRun.login("not-an-email", "secret1"));
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		assertFalse(StoreRun.login(StoreRun.EMAIL, "12345"));
		assertEquals(invalid, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertFalse(StoreRun.login(StoreRun.EMAIL, "wrong-password"));
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
		assertFalse(ClientDataKeeper.readAccountRegData(RuntimeEnvironment.getApplication()).isValid());

		String email = "new" + System.nanoTime() + "@gowatch.example";
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.in_email_et)).setText(email);
		((EditText) register.findViewById(R.id.in_pass_et)).setText("newpass1");
		register.findViewById(R.id.register_btn).performClick();
		await(() -> register.isFinishing());
		assertTrue(ClientDataKeeper.readAccountRegData(RuntimeEnvironment.getApplication()).isValid());
		assertTrue(StoreRun.login(email, "newpass1"));
	}
}
