/*
 * Holds one account record from the server and derives three values from it on demand. It builds a
 * preview avatar URL from avatarUrl. It also recovers the plain user id and school-user id by
 * hex-decoding the stored ids and AES-decrypting them with keys from the application's logged-in
 * user data. Each derived value is cached in its own field. The decrypting getters need
 * BxApplication's userInfo to be loaded first; otherwise the exception is caught and null is
 * returned.
 */
package org.alrenor.model.server;

import android.text.TextUtils;

import java.io.Serializable;

import org.alrenor.BxApplication;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.BxStringUtil;
import org.alrenor.utils.HexUtils;

public class BxcUser implements Serializable {

    private String userId;
    private String phoneNo;
    private String pwd;
    private String name;
    private String scUserId; // 学校用户ID
    private String schoolId;
    private String schoolName;
    private String url_adapter;
    private String url_bxq;
    private String avatarUrl;
    private String avatarUrlPre;
    private String childUserId;
    private String childScUserId;

    /**
     * Decrypted forms of userId and scUserId, filled by the first successful call to their
     * getters; null means not derived yet.
     */
    private String userId_valid;
    private String scUserId_valid;

    private String bxcSpaceHost;

    // 1:学生 2：老师
    private int role;

    private String welcomeUrl;

    /**
     * True for role 2 or 0; role 1 and every other value give false.
     */
    public boolean isTeacherOrAdmin() {
        return role == 2 || role == 0;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the scUserId
     */
    public String getScUserId() {
        return scUserId;
    }

    /**
     * @param scUserId the scUserId to set
     */
    public void setScUserId(String scUserId) {
        this.scUserId = scUserId;
    }

    /**
     * @return the avatarUrlPre
     */
    public String getAvatarUrlPre() {
        // Built from avatarUrl on the first call and cached; setAvatarUrl and getAvatarUrl both
        // clear the cache, so the next call here rebuilds it from the current URL.
        if (avatarUrlPre == null) {
            avatarUrlPre = BxStringUtil.toPreUrl(avatarUrl);
        }
        return avatarUrlPre;
    }

    /**
     * @return the avatarUrl
     */
    public String getAvatarUrl() {
        // Reading the plain URL also drops the cached preview, so a following getAvatarUrlPre
        // recomputes it.
        avatarUrlPre = null;
        return avatarUrl;
    }

    /**
     * @param avatarUrl the avatarUrl to set
     */
    public void setAvatarUrl(String avatarUrl) {
        // Clearing first keeps the preview from still pointing at the previous avatar.
        avatarUrlPre = null;
        this.avatarUrl = avatarUrl;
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
     * @return the schoolName
     */
    public String getSchoolName() {
        return schoolName;
    }

    /**
     * @param schoolName the schoolName to set
     */
    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    /**
     * @return the url_adapter
     */
    public String getUrl_adapter() {
        return url_adapter;
    }

    /**
     * @param url_adapter the url_adapter to set
     */
    public void setUrl_adapter(String url_adapter) {
        this.url_adapter = url_adapter;
    }

    /**
     * @return the url_bxq
     */
    public String getUrl_bxq() {
        return url_bxq;
    }

    /**
     * @param url_bxq the url_bxq to set
     */
    public void setUrl_bxq(String url_bxq) {
        this.url_bxq = url_bxq;
    }

    /**
     * A value set here skips decryption; getScUserId_valid returns it unchanged until it is set
     * back to null.
     */
    public void setScUserId_valid(String scUserId_valid) {
        this.scUserId_valid = scUserId_valid;
    }

    public String getScUserId_valid() {

        // A cached result wins, so a later setScUserId does not change what this returns.
        if (this.scUserId_valid != null) {
            return this.scUserId_valid;
        }

        try {

            // A null or empty scUserId leaves the result null without reading any key.
            if (!TextUtils.isEmpty(scUserId)) {

                // The key is stPrivatekey, while getUserId_valid uses privateKey from the same
                // data, so each id needs its own key.
                String key = BxApplication.getInstance().userInfo.getData()
                        .getStPrivatekey();

                // scUserId is expected as hex text, two characters per byte, and is turned into
                // raw bytes before decryption.
                byte[] t = HexUtils.hexToBytes(scUserId);

                byte[] dec = AESUtils.decrypt(t, key);

                // The decrypted bytes become text in the platform default charset.
                scUserId_valid = new String(dec);
            }

        } catch (Exception e) {

            // Any exception, such as one from missing user data, is only printed; nothing is
            // cached, so the next call tries again and this call returns whatever was cached
            // before, usually null.
            e.printStackTrace();

        }

        return this.scUserId_valid;
    }

    public String getUserId_valid() {

        // Same lazy path as getScUserId_valid, but it decrypts userId with privateKey.
        if (this.userId_valid != null) {
            return this.userId_valid;
        }

        try {

            if (!TextUtils.isEmpty(userId)) {

                String key = BxApplication.getInstance().userInfo.getData()
                        .getPrivateKey();

                byte[] t = HexUtils.hexToBytes(userId);

                byte[] dec = AESUtils.decrypt(t, key);

                userId_valid = new String(dec);
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return this.userId_valid;
    }

    /**
     * @return the role
     */
    public int getRole() {
        return role;
    }

    /**
     * @param role the role to set
     */
    public void setRole(int role) {
        this.role = role;
    }

    /**
     * @return the childUserId
     */
    public String getChildUserId() {
        return childUserId;
    }

    /**
     * @param childUserId the childUserId to set
     */
    public void setChildUserId(String childUserId) {
        this.childUserId = childUserId;
    }

    /**
     * @return the childScUserId
     */
    public String getChildScUserId() {
        return childScUserId;
    }

    /**
     * @param childScUserId the childScUserId to set
     */
    public void setChildScUserId(String childScUserId) {
        this.childScUserId = childScUserId;
    }


    /**
     * @return the welcomeUrl
     */
    public String getWelcomeUrl() {
        return welcomeUrl;
    }

    /**
     * @param welcomeUrl the welcomeUrl to set
     */
    public void setWelcomeUrl(String welcomeUrl) {
        this.welcomeUrl = welcomeUrl;
    }

    /**
     * @param bxcSpaceHost 空间服务连接地址
     */
    public void setBxcSpaceHost(String bxcSpaceHost) {
        this.bxcSpaceHost = bxcSpaceHost;
    }

    /**
     * @return 空间服务连接地址
     */
    public String getBxcSpaceHost() {
        return bxcSpaceHost;
    }

}
