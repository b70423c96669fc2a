/*
 * Study space settings: open whenever serverHost is non-empty; isOtherOpen does not affect that.
 */
package org.alrenor.model.server;

import android.text.TextUtils;

import java.io.Serializable;

public class StudySpace implements Serializable {

    public boolean isOpen() {
        return !TextUtils.isEmpty(serverHost);
    }

    public String serverHost;

    public boolean isOtherOpen; // 计算机版wp模块上空间是否打开

}
