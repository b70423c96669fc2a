/*
 * Describes one role group in a member list: a role code, its display name, a member count and an
 * add flag.
 */
package org.alrenor.model;

import java.util.HashMap;
import java.util.Map;

public class SpaceMemberHeader {
    /**
     * Static lookup from role code to display label, shared by every instance; "1", "3", "4" and
     * "6" are its only keys.
     */
    private static Map<String, String> map = new HashMap<String, String>();
    static {
        map.put("4", "学员");
        map.put("1", "指导教师");
        map.put("3", "学员家长");
        map.put("6", "管理员");

    }

    private boolean isAdd;
    private String roleInClazz;
    private String roleInClazzName;
    private int count;

    public SpaceMemberHeader(String roleInClazz, int count, boolean isAdd) {
        setRoleInClazz(roleInClazz);
        this.count = count;
        this.isAdd = isAdd;
    }

    public String getRoleInClazz() {
        return roleInClazz;
    }

    /**
     * Sets the display name from the map in the same step, so the name always follows the code; an
     * unknown code such as "2" gives a null name.
     */
    public void setRoleInClazz(String roleInClazz) {
        this.roleInClazz = roleInClazz;
        setRoleInClazzName(map.get(roleInClazz));
    }

    public String getRoleInClazzName() {
        return roleInClazzName;
    }

    private void setRoleInClazzName(String roleInClazzName) {
        this.roleInClazzName = roleInClazzName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public void setAdd(boolean add) {
        isAdd = add;
    }
}
