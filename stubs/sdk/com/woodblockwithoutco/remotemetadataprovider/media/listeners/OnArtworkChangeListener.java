/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 17-and-lower part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.media.listeners;

import android.graphics.Bitmap;

public interface OnArtworkChangeListener {

	public void onArtworkChanged(Bitmap artwork);
}
