/*
 * Binds the JSON array under key "ts" to a list of TranslationStatus, alongside the inherited
 * operation code and message.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.TranslationStatus;

public class TSLessonResponse extends AbstractResponse {

	private List<TranslationStatus> ts;

	public List<TranslationStatus> getTs() {
		return ts;
	}

	public void setTs(List<TranslationStatus> ts) {
		this.ts = ts;
	}
}
