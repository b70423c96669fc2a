/*
 * Teacher contact; inherits everything from BaseContact and adds only a public no-argument
 * constructor.
 */
package org.alrenor.model;

public class Teacher extends BaseContact {

    public Teacher() {
    }

}
