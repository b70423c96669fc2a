/*
 * Implements SpaceProperty by storing the property key and value in its own category key and value
 * fields, with no checks on either.
 */
package org.alrenor.model;

public class SpaceCategory implements SpaceProperty
{
	private String clazzCategoryKey;
	
	private String clazzCategoryValue;
	
	@Override
	public String getPropertyKey()
	{
		return clazzCategoryKey;
	}
	
	@Override
	public String getPropertyValue()
	{
		return clazzCategoryValue;
	}
	
	@Override
	public void setPropertyKey(String propertyKey)
	{
		this.clazzCategoryKey = propertyKey;
	}
	
	@Override
	public void setPropertyValue(String propertyValue)
	{
		this.clazzCategoryValue = propertyValue;
	}
	
}
