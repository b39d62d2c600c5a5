/*
 * Response shape for a feed list: a list of results, each holding feeds.
 */
package jy.DangMaLa.model;

import java.util.ArrayList;
import java.util.List;

public class FeedDoc {

	public FeedResult result;

	public static final class FeedResult extends ArrayList<FeedData> {

	}

	public static final class FeedData {

		public List<Feed> data;
	}
}
