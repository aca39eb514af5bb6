/*
 * Empty interface; it declares no methods for implementers to provide.
 */
package org.belrenex.android.model;

public interface Marker {

}
