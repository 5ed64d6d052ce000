/* Stand-in for the remotemetadataprovider library (com.woodblockwithoutco), API 18+ part; no registry serves it. */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.RemoteControlFeature;

import java.util.List;

public interface OnRemoteControlFeaturesChangeListener {

	public void onFeaturesChanged(List<RemoteControlFeature> features);
}
