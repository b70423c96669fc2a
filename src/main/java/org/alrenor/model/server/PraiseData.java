/*
 * Holds a user's id and full name as two public strings.
 */
package org.alrenor.model.server;

import java.io.Serializable;

public class PraiseData implements Serializable {

    /**
     * userId
     */
    public String userId;

    /**
     * fullName
     */
    public String fullName;

}
