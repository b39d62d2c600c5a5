/*
 * Reply to the class request; only the first result entry's class list is read.
 */
package jy.DangMaLa.account;

import java.util.ArrayList;
import java.util.List;

public class BoughtDoc {

	public BoughtResult result;
	
	public static final class BoughtResult extends ArrayList<BoughtData> {
		
	}
	
	public static final class BoughtData {
		
		public List<Bought> data;
	}
}
