/*
 * Mirrors the detail response: result is an array whose elements each wrap one FeedDetail under
 * the key data.
 */
package jy.DangMaLa.details;

import java.util.ArrayList;

/**
 * getTipDetail / getReviewDetail 的返回
 */
public class FeedDetailDoc {
    public FeedDetailResult result;

    public static final class FeedDetailResult extends ArrayList<FeedDetailData> {

    }

    public static final class FeedDetailData {
        public FeedDetail data;
    }
}
