/*
 * Plain holder of one banner ad, filled through setters; both fields stay null until set, and
 * AdBanner loads imgUrl into a page.
 */
package cn.solvodor.indroidsync.appstore.model;

/**
 * One ad of the store's banner: its image and the address it opens.
 */
public class AdBannerItem {
	private String imgUrl;
	private String url;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
