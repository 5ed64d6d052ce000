/*
 * A ViewPager whose adapter builds one ImageView per ad in mItems and loads the ad's image into
 * it. setData replaces the items and notifies the adapter, and a click on a page passes that
 * page's item to the listener, if one is set.
 */
package cn.solvodor.indroidsync.appstore.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.solvodor.indroidsync.appstore.model.AdBannerItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The store list's ad banner: one page per ad showing its image; a click hands the ad to the
 * listener.
 */
public class AdBanner extends ViewPager {

	public interface OnBannerItemClickListener {
		void onBannerItemClick(AdBannerItem item);
	}

	/**
	 * Owned copy of the ads; setData replaces its content, so later changes to the caller's list
	 * do not show, and a null list throws at addAll.
	 */
	private final ArrayList<AdBannerItem> mItems = new ArrayList<AdBannerItem>();
	private OnBannerItemClickListener mListener;

	public AdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The adapter is set here, so getAdapter in setData is never null.
		setAdapter(new BannerAdapter());
	}

	public void setData(ArrayList<AdBannerItem> items) {
		mItems.clear();
		mItems.addAll(items);
		getAdapter().notifyDataSetChanged();
	}

	public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
		mListener = listener;
	}

	private class BannerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes every page be destroyed and rebuilt after notifyDataSetChanged; otherwise
			// existing pages would keep the old ads' images.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final AdBannerItem item = mItems.get(position);
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is checked at click time, so one set after the page was built
					// still gets the click.
					if (mListener != null) {
						mListener.onBannerItemClick(item);
					}
				}
			});
			ImageLoader.getInstance().displayImage(item.getImgUrl(), image);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
