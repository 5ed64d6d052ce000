/*
 * Stand-in of ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no registry
 * serves: the listener told when a pull starts a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	/** @param view the pullable child that was pulled */
	void onRefreshStarted(View view);
}
