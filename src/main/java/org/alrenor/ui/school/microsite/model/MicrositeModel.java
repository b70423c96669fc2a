/*
 * Holds one microsite's id, title, three URLs, a subscription value kept as text and an integer
 * status as a mutable bean. The constructor fills every field. Each getter and setter reads or
 * replaces one field without any checks or conversion.
 */
package org.alrenor.ui.school.microsite.model;

import java.io.Serializable;

/**
 * Being Serializable lets a whole instance travel in an Intent extra or a Bundle.
 */
public class MicrositeModel implements Serializable {

	private String siteId;
	private String siteTitle;
	private String siteInfoUrl;
	private String siteContentUrl;
	private String siteIconUrl;
	/**
	 * This is stored as a String, not a boolean, and nothing in this class parses or checks its
	 * value.
	 */
	private String isSubscribed;
	/**
	 * This is a plain int; no range is enforced here.
	 */
	private int status;

	public MicrositeModel(String siteId, String siteTitle, String siteInfoUrl,
			String siteContentUrl, String siteIconUrl, String isSubscribed,
			int status) {
		this.siteId = siteId;
		this.siteTitle = siteTitle;
		this.siteInfoUrl = siteInfoUrl;
		this.siteContentUrl = siteContentUrl;
		this.siteIconUrl = siteIconUrl;
		this.isSubscribed = isSubscribed;
		this.status = status;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteTitle() {
		return siteTitle;
	}

	public void setSiteTitle(String siteTitle) {
		this.siteTitle = siteTitle;
	}

	public String getSiteInfoUrl() {
		return siteInfoUrl;
	}

	public void setSiteInfoUrl(String siteInfoUrl) {
		this.siteInfoUrl = siteInfoUrl;
	}

	public String getSiteContentUrl() {
		return siteContentUrl;
	}

	public void setSiteContentUrl(String siteContentUrl) {
		this.siteContentUrl = siteContentUrl;
	}

	public String getSiteIconUrl() {
		return siteIconUrl;
	}

	public void setSiteIconUrl(String siteIconUrl) {
		this.siteIconUrl = siteIconUrl;
	}

	public String getIsSubscribed() {
		return isSubscribed;
	}

	public void setIsSubscribed(String isSubscribed) {
		this.isSubscribed = isSubscribed;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
