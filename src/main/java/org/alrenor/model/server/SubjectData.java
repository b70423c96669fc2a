package org.alrenor.model.server;

import java.io.Serializable;

/**
 * Plain holder; the fields stay null until assigned.
 */
public class SubjectData implements Serializable {

    /**
     * 科目ID
     */
    public String subjectId;

    /**
     * 科目名称
     */
    public String subjectName;

    /**
     * 科目图像URL
     */
    public String subjectUrl;

}
