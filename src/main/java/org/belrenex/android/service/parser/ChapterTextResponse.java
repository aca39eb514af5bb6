/*
 * Binds the JSON array under key "section" to a list of TextContent.Section objects, alongside the
 * inherited operation code.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.TextContent.Section;

public class ChapterTextResponse extends AbstractResponse {

	private List<Section> section;

	public List<Section> getSection() {
		return section;
	}

	public void setSection(List<Section> section) {
		this.section = section;
	}
}
