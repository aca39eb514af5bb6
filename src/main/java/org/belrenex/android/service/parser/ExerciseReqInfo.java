/*
 * Pairs a translation value with a timestamp, both nullable Long values; TSCreateRequest carries a
 * list of these entries.
 */
package org.belrenex.android.service.parser;

public class ExerciseReqInfo {

	private Long translation;
	private Long timestamp;

	public Long getTranslation() {
		return translation;
	}
	public void setTranslation(Long translation) {
		this.translation = translation;
	}
	public Long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

}
