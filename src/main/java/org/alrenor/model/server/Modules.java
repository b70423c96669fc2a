/*
 * Bean for one module entry, as kept in the moudles list of Data: an id, name, icon URL,
 * privilege, display order and login interface, plus an app id, name and download path for
 * Android. Every field is private with a plain getter and setter, and the accessor names reuse the
 * field names as they stand, such as getMoudleId.
 */
package org.alrenor.model.server;

import java.io.Serializable;

public class Modules implements Serializable {

    /**
     * 模块ID
     */
    private int moudleId;
    /**
     * 模块名称
     */
    private String moudleName;
    /**
     * 图标
     */
    private String iconUrl;
    /**
     * 权限
     */
    private String privilege;
    /**
     * 显示顺序
     */
    private int orderIndex;

    /**
     * 登入接口
     */
    private String tradeInterface;

    /**
     * 应用ID
     */
    private String appId;
    /**
     * 应用名称
     */
    private String appName_android;
    /**
     * 下载路径
     */
    private String download_android;

    /**
     * Zero when never set, since the field is a primitive int.
     */
    public int getMoudleId() {
        return moudleId;
    }

    public void setMoudleId(int moudleId) {
        this.moudleId = moudleId;
    }

    public String getMoudleName() {
        return moudleName;
    }

    public void setMoudleName(String moudleName) {
        this.moudleName = moudleName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Held as raw text; no meaning is parsed from it here.
     */
    public String getPrivilege() {
        return privilege;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    /**
     * Also zero by default; the class never sorts by this value, so ordering is left to callers.
     */
    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getTradeInterface() {
        return tradeInterface;
    }

    public void setTradeInterface(String tradeInterface) {
        this.tradeInterface = tradeInterface;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName_android() {
        return appName_android;
    }

    public void setAppName_android(String appName_android) {
        this.appName_android = appName_android;
    }

    public String getDownload_android() {
        return download_android;
    }

    public void setDownload_android(String download_android) {
        this.download_android = download_android;
    }

}
