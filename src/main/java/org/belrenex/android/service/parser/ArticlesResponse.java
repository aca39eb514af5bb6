/*
 * Binds the JSON array under key "item" to a list of Article, alongside the inherited operation
 * code.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.Article;

public class ArticlesResponse extends AbstractResponse {

	private List<Article> item;

	public List<Article> getItem() {
		return item;
	}

	public void setItem(List<Article> item) {
		this.item = item;
	}

}
