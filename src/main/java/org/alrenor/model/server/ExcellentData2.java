/*
 * Holds one user's remark on the entry named by homeworkExcellentId, with that user's avatar,
 * name, standard and score, all as nullable strings.
 */
package org.alrenor.model.server;

import java.io.Serializable;

public class ExcellentData2 implements Serializable {

    /**
     * userId
     */
    public String userId;

    /**
     * homeworkExcellentId
     */
    public String homeworkExcellentId;

    /**
     * remark
     */
    public String remark;

    /**
     * userAvatar
     */
    public String userAvatar;

    /**
     * fullName
     */
    public String fullName;

    /**
     * standard
     */
    public String standard;

    /**
     * score
     */
    public String score;

}
