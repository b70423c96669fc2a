/*
 * Orders IM messages by ascending insertStamp, returning only -1, 0 or 1.
 */
package org.alrenor.ui.im.model;

import java.util.Comparator;

public class IMMessageInsertStampComparator implements Comparator<IMMessage> {

  @Override
  public int compare(IMMessage lhs, IMMessage rhs) {
    // 直接相减再转为 int 会在差值较大时溢出
    return lhs.insertStamp < rhs.insertStamp ? -1
        : (lhs.insertStamp == rhs.insertStamp ? 0 : 1);
  }

}
