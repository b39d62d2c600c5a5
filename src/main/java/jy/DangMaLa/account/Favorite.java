/*
 * Data fields of one favorite: its id and icon picture.
 */
package jy.DangMaLa.account;

public class Favorite {

	public int id;

	public String iconpic;
}
