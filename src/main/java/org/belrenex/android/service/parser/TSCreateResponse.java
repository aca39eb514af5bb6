/*
 * Binds the JSON array under key "created" to CreatedTSList entries. Each entry holds a
 * translation id and three Long values named direct, backward and fillinblank.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class TSCreateResponse extends AbstractResponse{

	private List<CreatedTSList> created;

	public List<CreatedTSList> getCreated() {
		return created;
	}

	public void setCreated(List<CreatedTSList> created) {
		this.created = created;
	}

	public static class CreatedTSList {

		/**
		 * Jackson reads the id from the JSON key "TID", while the other three fields use their own
		 * names as keys; any field absent from the JSON stays null.
		 */
		@JsonProperty("TID")
		private Long translationId;
		private Long direct;
		private Long backward;
		private Long fillinblank;

		public Long getTranslationId() {
			return translationId;
		}
		public void setTranslationId(Long translationId) {
			this.translationId = translationId;
		}
		public Long getDirect() {
			return direct;
		}
		public void setDirect(Long direct) {
			this.direct = direct;
		}
		public Long getBackward() {
			return backward;
		}
		public void setBackward(Long backward) {
			this.backward = backward;
		}
		public Long getFillinblank() {
			return fillinblank;
		}
		public void setFillinblank(Long fillinblank) {
			this.fillinblank = fillinblank;
		}
	}
}
