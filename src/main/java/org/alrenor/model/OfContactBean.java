/*
 * Pairs a contact's scUserId with its OfContactUserInfo record; toString embeds the userinfos
 * object's own toString, or "null" when it is unset.
 */
package org.alrenor.model;

public class OfContactBean {
	private String scUserId;
	private OfContactUserInfo userinfos;
	public String getScUserId()
	{
		return scUserId;
	}
	public void setScUserId(String scUserId)
	{
		this.scUserId=scUserId;
	}
	public OfContactUserInfo getUserinfos()
	{
		return userinfos;
	}
	public void setUserinfos(OfContactUserInfo userinfos)
	{
		this.userinfos=userinfos;
	}
	@Override
	public String toString()
	{
		return "OfContactBean [scUserId=" + scUserId + ", userinfos=" + userinfos + "]";
	}
	
	
}
