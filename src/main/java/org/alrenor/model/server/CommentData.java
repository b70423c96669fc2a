/*
 * Plain holder for one comment: its author, a target user, an avatar, the creation time as text
 * and the content, all public and null until set.
 */
package org.alrenor.model.server;

import java.io.Serializable;

public class CommentData implements Serializable {

    /**
     * id
     */
    public String id;

    /**
     * userId
     */
    public String userId;

    /**
     * fullName
     */
    public String fullName;

    /**
     * targetFullName
     */
    public String targetFullName;

    /**
     * targetUserId
     */
    public String targetUserId;

    /**
     * avatar
     */
    public String avatar;

    /**
     * createTime
     */
    public String createTime;

    public String content;

}
