/*
 * Implements SpaceProperty by storing the property key and value in its own stage key and value
 * fields, with no checks on either.
 */
package org.alrenor.model;

public class SpaceStage implements SpaceProperty
{
	
	private String clazzStageKey;
	
	private String clazzStageValue;
	
	@Override
	public String getPropertyKey()
	{
		return clazzStageKey;
	}
	
	@Override
	public String getPropertyValue()
	{
		return clazzStageValue;
	}
	
	@Override
	public void setPropertyKey(String propertyKey)
	{
		this.clazzStageKey = propertyKey;
	}
	
	@Override
	public void setPropertyValue(String propertyValue)
	{
		this.clazzStageValue = propertyValue;
	}
	
	
	
}
