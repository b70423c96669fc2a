/*
 * Holds a class's id, name and subject list as public fields, with no logic.
 */
package org.alrenor.model;

import java.util.List;

public class BXClass {
	public String id;
	public String name;
	public List<String> subjects;
}
