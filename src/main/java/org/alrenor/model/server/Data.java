package org.alrenor.model.server;

import java.io.Serializable;
import java.util.List;

/**
 * Every accessor stores or returns the field as is, with no copy or check, so lists are shared
 * with the caller.
 */
public class Data implements Serializable {

    private List<BxcUser> bxc_users;
    private BxcUser bxc_user;
    private List<Modules> moudles;  //模块
    private List<Relation> relations;
    private UserAccountForm useraccountform;
    private String publicKey;
    private String privateKey;
    private String stPublickey;
    /**
     * BxcUser.getScUserId_valid decrypts scUserId with stPrivatekey, and getUserId_valid decrypts
     * userId with privateKey.
     */
    private String stPrivatekey;
    /**
     * Stays 0 when never set.
     */
    private long baseTimestamp;
    /**
     * expired (a String) and expires (a boolean) are independent fields; neither is derived from
     * the other.
     */
    private String expired;
    private String fileServerAddr;
    private String st;
    private String bt;
    private String coverUrl;

    /**
     * 是否过期
     */
    private boolean expires;

    /**
     * 过期提示 包含连接电话
     */
    private String expiresMsg;

    /**
     * 个性配置
     */
    public SchoolControl schoolControl;

    /**
     * @return the publicKey
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * @param publicKey the publicKey to set
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @return the stPrivatekey
     */
    public String getStPrivatekey() {
        // Read by BxcUser on each cache miss; replacing it does not re-decrypt ids BxcUser has
        // already cached.
        return stPrivatekey;
    }

    /**
     * @param stPrivatekey the stPrivatekey to set
     */
    public void setStPrivatekey(String stPrivatekey) {
        this.stPrivatekey = stPrivatekey;
    }

    /**
     * @return the privateKey
     */
    public String getPrivateKey() {
        // Read by BxcUser.getUserId_valid; as with stPrivatekey, values already decrypted stay
        // cached after a change.
        return privateKey;
    }

    /**
     * @param privateKey the privateKey to set
     */
    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * @return the stPublickey
     */
    public String getStPublickey() {
        return stPublickey;
    }

    /**
     * @param stPublickey the stPublickey to set
     */
    public void setStPublickey(String stPublickey) {
        this.stPublickey = stPublickey;
    }

    /**
     * @return the baseTimestamp
     */
    public long getBaseTimestamp() {
        return baseTimestamp;
    }

    /**
     * @param baseTimestamp the baseTimestamp to set
     */
    public void setBaseTimestamp(long baseTimestamp) {
        this.baseTimestamp = baseTimestamp;
    }

    /**
     * @return the expired
     */
    public String getExpired() {
        return expired;
    }

    /**
     * @param expired the expired to set
     */
    public void setExpired(String expired) {
        this.expired = expired;
    }

    /**
     * @return the fileServerAddr
     */
    public String getFileServerAddr() {
        return fileServerAddr;
    }

    /**
     * @param fileServerAddr the fileServerAddr to set
     */
    public void setFileServerAddr(String fileServerAddr) {
        this.fileServerAddr = fileServerAddr;
    }

    /**
     * @return the st
     */
    public String getSt() {
        return st;
    }

    /**
     * @param st the st to set
     */
    public void setSt(String st) {
        this.st = st;
    }

    /**
     * @return the bt
     */
    public String getBt() {
        return bt;
    }

    /**
     * @param bt the bt to set
     */
    public void setBt(String bt) {
        this.bt = bt;
    }

    /**
     * @return the moudles
     */
    public List<Modules> getMoudles() {
        // Returns the stored list itself, which may be null; changes the caller makes are seen
        // here.
        return moudles;
    }

    /**
     * @param moudles the moudles to set
     */
    public void setMoudles(List<Modules> moudles) {
        this.moudles = moudles;
    }

    /**
     * @return the bxc_user
     */
    public BxcUser getBxc_user() {
        return bxc_user;
    }

    /**
     * @param bxc_user the bxc_user to set
     */
    public void setBxc_user(BxcUser bxc_user) {
        this.bxc_user = bxc_user;
    }

    /**
     * @return the bxc_users
     */
    public List<BxcUser> getBxc_users() {
        return bxc_users;
    }

    /**
     * @param bxc_users the bxc users list to set
     */
    public void setBxc_users(List<BxcUser> bxc_users) {
        this.bxc_users = bxc_users;
    }

    /**
     * @return the relations
     */
    public List<Relation> getRelations() {
        return relations;
    }

    /**
     * @param relations the relations to set
     */
    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    /**
     * @return the useraccountform
     */
    public UserAccountForm getUseraccountform() {
        return useraccountform;
    }

    /**
     * @param useraccountform the useraccountform to set
     */
    public void setUseraccountform(UserAccountForm useraccountform) {
        this.useraccountform = useraccountform;
    }


    /**
     * 封面图片保存地址
     *
     * @return the coverUrl
     */
    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * 封面图片保存地址
     *
     * @param coverUrl the coverUrl to set
     */
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    /**
     * @return the expires
     */
    public boolean isExpires() {
        return expires;
    }

    /**
     * @param expires the expires to set
     */
    public void setExpires(boolean expires) {
        this.expires = expires;
    }

    /**
     * @return the expiresMsg
     */
    public String getExpiresMsg() {
        return expiresMsg;
    }

    /**
     * @param expiresMsg the expiresMsg to set
     */
    public void setExpiresMsg(String expiresMsg) {
        this.expiresMsg = expiresMsg;
    }

}
