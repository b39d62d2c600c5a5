/*
 * Mirrors the response shape: result is an array whose elements each carry a list of Comment
 * objects under the key list.
 */
package jy.DangMaLa.details;

import java.util.ArrayList;
import java.util.List;

/**
 * getComments / getReviews 的返回
 */
public class CommentDoc {
    public CommentResult result;

    public static final class CommentResult extends ArrayList<CommentData> {

    }

    public static final class CommentData {
        public List<Comment> list;
    }
}
