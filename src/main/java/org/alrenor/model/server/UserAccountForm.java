/*
 * Serializable type that declares no fields itself, only a fixed serial version.
 */
package org.alrenor.model.server;

import java.io.Serializable;

/**
 * The user account object of the login reply (data.useraccountform).
 */
public class UserAccountForm implements Serializable {

    private static final long serialVersionUID = 1L;
}
