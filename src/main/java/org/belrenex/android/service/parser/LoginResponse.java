/*
 * Parsed login answer that adds a session string and a profile; the nested Profile declares no
 * members, so it carries no data.
 */
package org.belrenex.android.service.parser;

public class LoginResponse extends AbstractResponse {

	private String session;

	private Profile profile;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public static class Profile {
	}
}
