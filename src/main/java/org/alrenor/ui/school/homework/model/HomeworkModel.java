package org.alrenor.ui.school.homework.model;

import java.io.Serializable;
import java.util.List;

/**
 * 首页作业列表item实体<br/>
 */
public class HomeworkModel implements Serializable{
	
	/** 主键 */
	String id;
	/** 科目 */
	String subject;
	/** 发布者 */
	String publisher;
	/** 发布时间 */
	String time;
	// 未读作业或 完成作业人数/总数
	/** 作业人数 */
	String count;
	/** 内容 */
	String content;
	/** 附件 */
	List<String> files;
	/** 开始时间*/
	String startTime;
	/** 结束时间*/
	String endTime;
	/**
	 * The constructor is the only way to set these values, since every setter is private. The
	 * files list is stored as given, not copied, so later changes by the caller show through.
	 */
	public HomeworkModel(String id, String subject, String publisher,
			String time, String count, String content, List<String> files,String startTime,String endTime) {
		this.setId(id);
		this.setSubject(subject);
		this.setPublisher(publisher);
		this.setTime(time);
		// count is one preformatted string of done over total, for example "12/30" for 12 of 30
		// done. It is not two numbers.
		this.setCount(count);
		this.setContent(content);
		this.setFiles(files);
		// startTime and endTime are kept as Strings exactly as passed, with no parsing or ordering
		// check between them.
		this.setStartTime(startTime);
		this.setEndTime(endTime);
	}
	/**
	 * @param id 主键
	 */
	private void setId(String id) {
		this.id = id;
	}

	/**
	 * @param subject 科目
	 */
	private void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @param publisher 发布者
	 */
	private void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * @param time 时间
	 */
	private void setTime(String time) {
		this.time = time;
	}

	/**
	 * @param count 完成人数/总数
	 */
	private void setCount(String count) {
		this.count = count;
	}

	/**
	 * @param content 内容
	 */
	private void setContent(String content) {
		this.content = content;
	}

	/**
	 * @param files 附件
	 */
	private void setFiles(List<String> files) {
		this.files = files;
	}

	/**
	 * @param startTime 开始时间
	 */
	private void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * @param endTime 结束时间
	 */
	private void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * id编号
	 * @return id编号
	 */
	public String getId() {
		return id;
	}

	/**
	 * 科目
	 * @return 科目
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * 发布者
	 * @return 发布者
	 */
	public String getPublisher() {
		return publisher;
	}

	/**
	 * 时间
	 * @return 时间
	 */
	public String getTime() {
		return time;
	}

	/**
	 * 完成/总体 人数
	 * @return 人数
	 */
	public String getCount() {
		return count;
	}

	/**
	 * 内容
	 * @return 内容
	 */
	public String getContent() {
		return content;
	}

	/**
	 * 附件
	 * @return 附件
	 */
	public List<String> getFiles() {
		return files;
	}

	/**
	 * 开始时间
	 * @return 开始时间
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * 结束时间
	 * @return 结束时间
	 */
	public String getEndTime() {
		return endTime;
	}

}
