/*
 * Comments on the first browsed news article and replies to that comment, then checks the comment
 * listing, the reply count and the article's total.
 */
package com.solnoza.services;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IntegrationServicesTest extends ServerTestBase {
    @Test
    public void aNewsCommentAndItsReplyAreListedAndCounted() throws Exception {
        signUp("ann");
        String article = new JSONArray(IntegrationServices.Browse(activity, 30, 0)).getJSONObject(0).getString("id");

        // A null parent makes a top-level comment; passing a comment id, as below, makes a reply
        // to it.
        String id = IntegrationServices.Comments(activity, article, "true story", null);
        JSONObject comment = new JSONArray(IntegrationServices.getComments(activity, article, 10, 0)).getJSONObject(0);
        assertEquals(id, comment.getString("id"));
        assertEquals("true story", comment.getString("comments"));
        assertEquals("ann", comment.getString("username"));
        IntegrationServices.Comments(activity, article, "me too", comment.getString("id"));

        // The reply is counted under replies on its parent comment.
        assertEquals(1, new JSONArray(IntegrationServices.getComments(activity, article, 10, 0)).getJSONObject(0).getInt("replies"));
        assertEquals("me too", new JSONArray(IntegrationServices.getReplies(activity, comment.getString("id"), 3, 0)).getJSONObject(0).getString("comments"));
        // comment_count is a string and includes the reply, so one comment plus one reply gives
        // "2".
        assertEquals("2", new JSONArray(IntegrationServices.Browse(activity, 30, 0)).getJSONObject(0).getString("comment_count"));
    }
}
