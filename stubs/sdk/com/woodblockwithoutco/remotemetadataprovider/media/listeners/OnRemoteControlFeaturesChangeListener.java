/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 17-and-lower part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.media.listeners;

import com.woodblockwithoutco.remotemetadataprovider.media.enums.RemoteControlFeature;

import java.util.List;

public interface OnRemoteControlFeaturesChangeListener {

	public void onFeaturesChanged(List<RemoteControlFeature> features);
}
