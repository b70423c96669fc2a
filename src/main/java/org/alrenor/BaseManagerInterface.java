package org.alrenor;

/**
 * Marker for the objects BxApplication keeps in its listener registry (low memory, close).
 */
public interface BaseManagerInterface {
}
