package org.belrenex.android.service.parser;

import org.belrenex.android.model.DictionaryResponse2;

public class DictionaryResponse extends AbstractResponse {

	private DictionaryResponse2 readerDictionary;

	public DictionaryResponse2 getReaderDictionary() {
		return readerDictionary;
	}

	public void setReaderDictionary(DictionaryResponse2 readerDictionary) {
		this.readerDictionary = readerDictionary;
	}

}
