/*
 * Marker interface with no methods; parseBody receives parsed payloads as this type.
 */
package org.alrenor.ui.im.model;

public interface Messageable {
}
