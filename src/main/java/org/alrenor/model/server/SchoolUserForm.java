/*
 * Serializable type with no fields of its own, only a fixed serial version.
 */
package org.alrenor.model.server;

import java.io.Serializable;

/**
 * A school user, as held by SchoolOrgUserRelForm.
 */
public class SchoolUserForm implements Serializable {

    private static final long serialVersionUID = 1L;
}
