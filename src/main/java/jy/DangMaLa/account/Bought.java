/*
 * A class group: its title and the subclass items listed under it.
 */
package jy.DangMaLa.account;

public class Bought {

	public String classname;
	
	public BoughtItemList subclass;
}
