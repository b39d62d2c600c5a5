/*
 * A named ArrayList type that holds BoughtItem entries.
 */
package jy.DangMaLa.account;

import java.util.ArrayList;

public class BoughtItemList extends ArrayList<BoughtItem> {

}
