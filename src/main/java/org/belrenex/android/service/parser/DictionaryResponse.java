/*
 * Binds the JSON object under key "readerDictionary" to a ReaderDictionary, alongside the
 * inherited operation code and message.
 */
package org.belrenex.android.service.parser;

import org.belrenex.android.model.ReaderDictionary;

public class DictionaryResponse extends AbstractResponse {

	private ReaderDictionary readerDictionary;

	public ReaderDictionary getReaderDictionary() {
		return readerDictionary;
	}

	public void setReaderDictionary(ReaderDictionary readerDictionary) {
		this.readerDictionary = readerDictionary;
	}

}
