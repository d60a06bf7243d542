/*
 * Plain holder of an id and a name, not persistable.
 */
package se.jalrizo.mobile.dm800.data;

public class Team {
	public String id;
	public String name;
}
