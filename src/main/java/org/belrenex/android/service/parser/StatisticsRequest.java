/*
 * Body of a statistics upload: a list of Items entries, where each entry is one record despite the
 * plural name.
 */
package org.belrenex.android.service.parser;

import java.util.List;

public class StatisticsRequest {

	private List<Items> items;

	public List<Items> getItems() {
		return items;
	}

	public void setItems(List<Items> items) {
		this.items = items;
	}

	/**
	 * Every field is boxed, so an unset one is null rather than 0 or false. Names such as
	 * negative_factor keep their underscore in the accessors as well.
	 */
	public static class Items {

		private Long ts;
		private Integer status;
		private Boolean negative_factor;
		private Integer tc;
		private Integer viewcnt;

		public Long getTs() {
			return ts;
		}
		public void setTs(Long ts) {
			this.ts = ts;
		}
		public Integer getStatus() {
			return status;
		}
		public void setStatus(Integer status) {
			this.status = status;
		}
		public Boolean getNegative_factor() {
			return negative_factor;
		}
		public void setNegative_factor(Boolean negative_factor) {
			this.negative_factor = negative_factor;
		}
		public Integer getTc() {
			return tc;
		}
		public void setTc(Integer tc) {
			this.tc = tc;
		}
		public Integer getViewcnt() {
			return viewcnt;
		}
		public void setViewcnt(Integer viewcnt) {
			this.viewcnt = viewcnt;
		}
	}
}
