/*
 * Binds the JSON array under key "knowledge" to a list of KnowledgeStatusEntry objects, alongside
 * the inherited operation code and message.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.KnowledgeStatusEntry;

public class KnowledgeResponse extends AbstractResponse {

	private List<KnowledgeStatusEntry> knowledge;

	public List<KnowledgeStatusEntry> getKnowledge() {
		return knowledge;
	}

	public void setKnowledge(List<KnowledgeStatusEntry> knowledge) {
		this.knowledge = knowledge;
	}

}
