/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 18+ part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

import android.graphics.Bitmap;

public interface OnArtworkChangeListener {

	public void onArtworkChanged(Bitmap artwork);
}
