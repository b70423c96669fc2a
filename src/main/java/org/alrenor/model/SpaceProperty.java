/*
 * Contract for a serializable key and value pair, read and written through four plain accessors.
 */
package org.alrenor.model;

import java.io.Serializable;

public interface SpaceProperty extends Serializable {
    public String getPropertyKey();

    public String getPropertyValue();

    public void setPropertyKey(String propertyKey);

    public void setPropertyValue(String propertyValue);
}
