/*
 * Adds nothing to AbstractResponse, so only its operation code and message are bound.
 */
package org.belrenex.android.service.parser;

public class ActivationResponse extends AbstractResponse {
}
