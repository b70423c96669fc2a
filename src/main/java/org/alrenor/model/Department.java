/*
 * Holds a department's id, name and child count. ID_ALLTEACHER is a constant id string kept on the
 * class.
 */
package org.alrenor.model;

public class Department{
	public static final String ID_ALLTEACHER="allTeacher";
	public String id;
	public String name;
	public int childCount;	
	
	public Department(String id, String name, int childCount) {
		super();
		this.id = id;
		this.name = name;
		this.childCount = childCount;
	}
	
	public Department(){
		
	}
    
}
