/*
 * Binds the JSON array under key "category" to a list of Category, alongside the inherited
 * operation code and message.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.Category;

public class RSSCategoryResponse extends AbstractResponse {

	private List<Category> category;

	public List<Category> getCategory() {
		return category;
	}

	public void setCategory(List<Category> category) {
		this.category = category;
	}

}
