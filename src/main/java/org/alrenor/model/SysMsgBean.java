package org.alrenor.model;

import java.io.Serializable;

/**
 * 
 *         description:消息记录类
 */
public class SysMsgBean implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * 消息ID
     */
    private String id;
    /**
     * 消息内容
     */
    private String msg;

    /**
     * 学校ID
     */
    private String schoolId;

    /**
     * 创建时间
     */
    private long crtTime;

    /**
     * 消息类型
     */
    private long flag;

    /**
     * @param id
     * @param msg
     * @param schoolId
     * @param crtTime
     * @param flag
     */
    public SysMsgBean(String id, String msg, String schoolId, Long crtTime,
                      long flag) {
        // Every field goes through its setter, so logic added to a setter also runs at
        // construction.
        super();
        this.setId(id);
        this.setMsg(msg);
        this.setSchoolId(schoolId);
        // crtTime is a boxed Long unboxed into setCrtTime(long), so passing null throws
        // NullPointerException; flag has no such risk.
        this.setCrtTime(crtTime);
        this.setFlag(flag);
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the msg
     */
    public String getMsg() {
        return msg;
    }

    /**
     * @param msg the msg to set
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * @return the schoolId
     */
    public String getSchoolId() {
        return schoolId;
    }

    /**
     * @param schoolId the schoolId to set
     */
    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    /**
     * @return the crtTime
     */
    public long getCrtTime() {
        return crtTime;
    }

    /**
     * @param crtTime the crtTime to set
     */
    public void setCrtTime(long crtTime) {
        this.crtTime = crtTime;
    }

    /**
     * @return the flag
     */
    public long getFlag() {
        return flag;
    }

    /**
     * @param flag the flag to set
     */
    public void setFlag(long flag) {
        this.flag = flag;
    }

}
