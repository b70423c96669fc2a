/*
 * Holds one attachment's URL, optional display name and a drawable resource id for its icon. The
 * constructor cuts the suffix from the URL and calls the static getThumb once, so the getters only
 * read stored values.
 */
package org.alrenor.ui.school.homework.model;

import java.io.Serializable;

import org.alrenor.R;

/**
 * 附件实体
 */
public class AttachFile implements Serializable {

	private String url,suffix,name;
	private int thumb;
	
	/**
	 * 构造函数
	 * @param url url
	 */
	public AttachFile(String url){
		// The url must contain a dot, or lastIndexOf gives -1 and substring throws. The suffix
		// keeps its case and everything after the last dot, e.g. "a/b/Plan.DOCX" gives ".DOCX".
		int index = url.lastIndexOf(".");
		suffix = url.substring(index);
		thumb = getThumb(suffix);
		this.url = url;
	}

	/**
	 * @param url Url
	 * @param name 名称
	 */
	public AttachFile(String url, String name) {
		this(url);
		// When the one-argument constructor is used, name stays null.
		this.name = name;
	}


	/**
	 * 获取文件后缀
	 * @return 后缀
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * 获取文件缩略图,默认文件缩略图
	 * @return 缩略图
	 */
	public int getThumb() {
		return thumb;
	}

	/**
	 * 文件URL
	 * @return 文件url
	 */
    public String getUrl() {
        return url;
    }


    /**
	 * 文件名称
	 * @return 名称
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 获取文件缩略图
	 * @param suffix 文件后缀
	 * @return 缩略图
	 */
	public static int getThumb(String suffix) {
		int icon = R.drawable.icon_unknown;
		int index = suffix.lastIndexOf(".");
		// Cutting again at the last dot lets callers pass a whole file name or just a suffix.
		// Lowercasing lets ".DOCX" match ".docx" and yield icon_doc.
		suffix = suffix.substring(index).toLowerCase();
		if (".doc".equals(suffix) || ".docx".equals(suffix)) {
			icon = R.drawable.icon_doc;
		} else if (".xls".equals(suffix) || ".xlsx".equals(suffix)) {
			icon = R.drawable.icon_xls;
		} else if (".ppt".equals(suffix) || ".pptx".equals(suffix)) {
			icon = R.drawable.icon_ppt;
		} else if (".mp3".equals(suffix) || ".m4a".equals(suffix)
				|| ".wav".equals(suffix) || ".wma".equals(suffix)) {
			icon = R.drawable.icon_music;
		} else if (".mp4".equals(suffix) || ".avi".equals(suffix)
				|| ".3gp".equals(suffix) || ".wmv".equals(suffix)) {
			icon = R.drawable.icon_video;
		} else if (".jpg".equals(suffix) || ".jpeg".equals(suffix)
				|| ".png".equals(suffix) || ".bmp".equals(suffix)) {
			icon = R.drawable.icon_img;
		} else if (".txt".equals(suffix)) {
			icon = R.drawable.icon_txt;
		} else if (".pdf".equals(suffix)) {
			icon = R.drawable.icon_pdf;
		} else if (".apk".equals(suffix)) {
			icon = R.drawable.icon_apk;
		} else if (".zip".equals(suffix)) {
			icon = R.drawable.icon_zip;
		}
		// Any suffix not listed, such as ".pdf?x=1", keeps icon_unknown.
		return icon;
	}

}
