/*
 * Per-school settings: the school id, the study space config and the chat flag.
 */
package org.alrenor.model.server;

import java.io.Serializable;

public class SchoolControl implements Serializable {

    public String schoolId;

    public StudySpace studySpace;

    public boolean bx_chat; // 是否支持IM聊天

}
