/*
 * Implements SpaceProperty by storing the property key and value in its own visible-range key and
 * value fields, with no checks on either value.
 */
package org.alrenor.model;

public class SpaceVisibleRange implements SpaceProperty
{
	private String clazzVisibleRangeKey;
	
	private String clazzVisibleRangeValue;
	
	@Override
	public String getPropertyKey()
	{
		return clazzVisibleRangeKey;
	}
	
	@Override
	public String getPropertyValue()
	{
		return clazzVisibleRangeValue;
	}
	
	@Override
	public void setPropertyKey(String propertyKey)
	{
		this.clazzVisibleRangeKey = propertyKey;
	}
	
	@Override
	public void setPropertyValue(String propertyValue)
	{
		this.clazzVisibleRangeValue = propertyValue;
	}
	
}
