/*
 * Binds the JSON array under key "product" to a list of Product, alongside the inherited operation
 * code.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.Product;

public class ProductResponse extends AbstractResponse {

	private List<Product> product;

	public List<Product> getProduct() {
		return product;
	}

	public void setProduct(List<Product> product) {
		this.product = product;
	}
}
