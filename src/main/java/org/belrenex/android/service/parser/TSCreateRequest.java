/*
 * Request bean that holds a content version string and a list of ExerciseReqInfo; through
 * BindingParser.marshal its getters become the JSON keys contentversion and exerciseReqInfo.
 */
package org.belrenex.android.service.parser;

import java.util.List;

public class TSCreateRequest {

	private String contentversion;
	private List<ExerciseReqInfo> exerciseReqInfo;

	public String getContentversion() {
		return contentversion;
	}
	public void setContentversion(String contentversion) {
		this.contentversion = contentversion;
	}
	public List<ExerciseReqInfo> getExerciseReqInfo() {
		return exerciseReqInfo;
	}
	public void setExerciseReqInfo(List<ExerciseReqInfo> exerciseReqInfo) {
		this.exerciseReqInfo = exerciseReqInfo;
	}
}
