/*
 * Declares no methods, so it acts only as a marker type.
 */
package com.galvodor.graffiti;

public interface Undoable {
}
