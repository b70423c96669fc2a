/*
 * Serializable bean carrying an evaluation's integer id, type, name and a free data string, each
 * with a plain getter and setter and no checks.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;

/**
 * 作业评价idmodel
 */
public class EvaluationIdModel implements Serializable {

	/**
	 * As an int, evaluationId reads 0 until set, while the String fields read null.
	 */
	private int evaluationId;

	public int getEvaluationId() {
		return evaluationId;
	}

	public void setEvaluationId(int evaluationId) {
		this.evaluationId = evaluationId;
	}

	private String data;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	private String evaluationType;

	public String getEvaluationType() {
		return evaluationType;
	}

	public void setEvaluationType(String evaluationType) {
		this.evaluationType = evaluationType;
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
