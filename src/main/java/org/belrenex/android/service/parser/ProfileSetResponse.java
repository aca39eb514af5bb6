/*
 * Binds the JSON object under key "profile" to a LoginResponse.Profile, alongside the inherited
 * operation code.
 */
package org.belrenex.android.service.parser;

public class ProfileSetResponse extends AbstractResponse {

	private LoginResponse.Profile profile;

	public LoginResponse.Profile getProfile() {
		return profile;
	}

	public void setProfile(LoginResponse.Profile profile) {
		this.profile = profile;
	}

}
