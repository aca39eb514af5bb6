/*
 * Parsed answer of an activation-code check. Beyond the common fields, it holds activation details
 * with a list of classes, each made of an id and a name.
 */
package org.belrenex.android.service.parser;

import java.util.List;

public class CheckActivationCodeResponse extends AbstractResponse {

	private ActivationDetails activationdetails;

	public ActivationDetails getActivationdetails() {
		return activationdetails;
	}

	public void setActivationdetails(ActivationDetails activationdetails) {
		this.activationdetails = activationdetails;
	}

	public static class ActivationDetails {

		private List<Class> classList;

		public List<Class> getClassList() {
			return classList;
		}

		public void setClassList(List<Class> classList) {
			this.classList = classList;
		}

		/**
		 * Inside this file, the simple name Class means this nested type, not java.lang.Class.
		 */
		public static class Class {

			private Long classid;

			private String classname;

			public Long getClassid() {
				return classid;
			}

			public void setClassid(Long classid) {
				this.classid = classid;
			}

			public String getClassname() {
				return classname;
			}

			public void setClassname(String classname) {
				this.classname = classname;
			}
		}
	}
}
