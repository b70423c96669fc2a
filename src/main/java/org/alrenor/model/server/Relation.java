/*
 * Empty Serializable class with only a version id; it carries no fields.
 */
package org.alrenor.model.server;

import java.io.Serializable;

/**
 * An entry of the login reply's relations list.
 */
public class Relation implements Serializable {

    private static final long serialVersionUID = 1L;
}
