/*
 * Stand-in of ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no registry
 * serves: the builder that names the pullable children and the listener of a layout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	/**
	 * Ignores the activity, which the library uses for its action bar refresh header.
	 */
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private int[] mPullableIds = new int[0];
		private OnRefreshListener mListener;

		public SetupWizard theseChildrenArePullable(int... ids) {
			mPullableIds = ids;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setPullable(mPullableIds, mListener);
		}
	}
}
