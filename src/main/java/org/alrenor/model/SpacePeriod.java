/*
 * Implements SpaceProperty by storing the property key and value in its own period key and value
 * fields, with no checks on either.
 */
package org.alrenor.model;

public class SpacePeriod implements SpaceProperty
{
	private String clazzPeriodKey;
	
	private String clazzPeriodValue;
	
	@Override
	public String getPropertyKey()
	{
		return clazzPeriodKey;
	}
	
	@Override
	public String getPropertyValue()
	{
		return clazzPeriodValue;
	}
	
	@Override
	public void setPropertyKey(String propertyKey)
	{
		this.clazzPeriodKey = propertyKey;
	}
	
	@Override
	public void setPropertyValue(String propertyValue)
	{
		this.clazzPeriodValue = propertyValue;
	}
	
}
