/*
 * Serializable bean that carries only a department name, which is set and read through its plain
 * getter and setter.
 */
package org.alrenor.model.server;

import java.io.Serializable;

/**
 * A school department, as held by SchoolOrgUserRelForm.
 */
public class SchoolOrgForm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
