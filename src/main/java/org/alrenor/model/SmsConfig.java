/*
 * Holds SMS send limits, day and month totals, message size, balance and a send flag. It has no
 * setters, so only package code or reflection can fill the package-private fields.
 */
package org.alrenor.model;

public class SmsConfig {
	int dayMaxSend;
	int onceMaxSend;
	int monthMaxSend;
	int monthSend;
	int daySend;
	int messageSize;
	int smsBalance;
	boolean sendFlag;
	public boolean isSendFlag() {
		return sendFlag;
	}
	public int getMonthMaxSend() {
		return monthMaxSend;
	}
	public int getMessageSize() {
		return messageSize;
	}
	public int getOnceMaxSend() {
		return onceMaxSend;
	}
	public int getSmsBalance() {
		return smsBalance;
	}
	public int getMonthSend() {
		return monthSend;
	}
	public int getDaySend() {
		return daySend;
	}
	public int getDayMaxSend() {
		return dayMaxSend;
	}
}
