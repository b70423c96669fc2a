package org.alrenor.model.server;

import java.io.Serializable;

public class SchoolOrgUserRelForm implements Serializable, Comparable<SchoolOrgUserRelForm> {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4979494126894642689L;

    /**
     * 系ID
     */
    private SchoolOrgForm schoolOrg;
    /**
     * 用户ID
     */
    private SchoolUserForm schoolUser;

    /**
     * 角色
     */
    private String job;

    /**
     * @return the schoolOrg
     */
    public SchoolOrgForm getSchoolOrg() {
        return schoolOrg;
    }

    /**
     * @param schoolOrg the schoolOrg to set
     */
    public void setSchoolOrg(SchoolOrgForm schoolOrg) {
        this.schoolOrg = schoolOrg;
    }

    /**
     * @return the schoolUser
     */
    public SchoolUserForm getSchoolUser() {
        return schoolUser;
    }

    /**
     * @param schoolUser the schoolUser to set
     */
    public void setSchoolUser(SchoolUserForm schoolUser) {
        this.schoolUser = schoolUser;
    }

    /**
     * @return the job
     */
    public String getJob() {
        return job;
    }

    /**
     * @param job the job to set
     */
    public void setJob(String job) {
        this.job = job;
    }


    /**
     * Only schoolOrg feeds the hash, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((schoolOrg == null) ? 0 : schoolOrg.hashCode());
        return result;
    }

    /**
     * Two forms with the same schoolOrg are equal whatever their schoolUser or job, so a HashSet
     * keeps one per org.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SchoolOrgUserRelForm other = (SchoolOrgUserRelForm) obj;
        if (schoolOrg == null) {
            if (other.schoolOrg != null)
                return false;
        } else if (!schoolOrg.equals(other.schoolOrg))
            return false;
        return true;
    }

    /**
     * Order by org name. A null argument gives 1. A missing org or name on this side gives -1, or
     * 0 when the other side also lacks one, so two nameless forms sort as equal.
     */
    @Override
    public int compareTo(SchoolOrgUserRelForm another) {

        int result = 1;

        if (another != null) {

            if (this.schoolOrg == null || this.schoolOrg.getName() == null) {

                result = (another.schoolOrg == null || another.schoolOrg.getName() == null) ? 0 : -1;

            } else {

                // If only the other side lacks a name, result stays 1 and this form sorts after
                // it.
                if (another.schoolOrg != null && another.schoolOrg.getName() != null) {

                    result = this.schoolOrg.getName().compareTo(another.getSchoolOrg().getName());

                }

            }

        }

        return result;
    }

}
