/*
 * Common fields of the server's parsed answers: an operation code and a message. The code is an
 * Integer, so it can be null.
 */
package org.belrenex.android.service.parser;

public class AbstractResponse {

	private Integer operationCode;

	private String message;

	public Integer getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(Integer operationCode) {
		this.operationCode = operationCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
