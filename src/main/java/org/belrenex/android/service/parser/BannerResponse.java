/*
 * Binds the JSON array under key "banner" to a list of Banner, alongside the inherited operation
 * code.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.Banner;

public class BannerResponse extends AbstractResponse {

	private List<Banner> banner;

	public List<Banner> getBanner() {
		return banner;
	}

	public void setBanner(List<Banner> banner) {
		this.banner = banner;
	}
}
