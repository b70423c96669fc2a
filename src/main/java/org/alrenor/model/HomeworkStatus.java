/*
 * Sorts a class's users for one homework into six lists: those who did and did not evaluate,
 * submit and read, each as a matching pair of fields. It only stores what the caller sets. Nothing
 * here checks that a pair together covers the class or that its two lists are disjoint.
 */
package org.alrenor.model;

import java.util.List;

public class HomeworkStatus {
	/**
	 * Every list starts null and is returned by reference, so changes made through a getter alter
	 * this object.
	 */
	private List<ClassUser> evaluateData;
	private List<ClassUser> submitData;
	private List<ClassUser> readData;

	private List<ClassUser> unEvaluateData;
	private List<ClassUser> unSubmitData;
	private List<ClassUser> unReadData;

	public List<ClassUser> getEvaluateData() {
		return evaluateData;
	}

	public void setEvaluateData(List<ClassUser> evaluateData) {
		this.evaluateData = evaluateData;
	}

	public List<ClassUser> getSubmitData() {
		return submitData;
	}

	public void setSubmitData(List<ClassUser> submitData) {
		this.submitData = submitData;
	}

	public List<ClassUser> getReadData() {
		return readData;
	}

	public void setReadData(List<ClassUser> readData) {
		this.readData = readData;
	}

	public List<ClassUser> getUnEvaluateData() {
		return unEvaluateData;
	}

	public void setUnEvaluateData(List<ClassUser> unEvaluateData) {
		this.unEvaluateData = unEvaluateData;
	}

	public List<ClassUser> getUnSubmitData() {
		return unSubmitData;
	}

	public void setUnSubmitData(List<ClassUser> unSubmitData) {
		this.unSubmitData = unSubmitData;
	}

	public List<ClassUser> getUnReadData() {
		return unReadData;
	}

	public void setUnReadData(List<ClassUser> unReadData) {
		this.unReadData = unReadData;
	}
}
