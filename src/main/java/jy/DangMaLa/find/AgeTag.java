/*
 * Plain data holder with only an id and a display name, and no behaviour.
 */
package jy.DangMaLa.find;

/**
 * Gson-mapped age tag (a baby's age range that tips and products are filed under).
 */
public class AgeTag {

	public int id;

	public String name;

}
