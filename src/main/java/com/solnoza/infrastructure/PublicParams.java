package com.solnoza.infrastructure;

import com.solnoza.entity.Account;
import com.solnoza.entity.News;
import com.solnoza.entity.PostItem;
import com.solnoza.model.PostListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * State shared by the whole app. CurrentAccount is never null: a null ID means signed out.
 */
public class PublicParams {
    public static Account CurrentAccount = new Account();

    // feed id ("0" hot, "1" grass, "2" featured, "99" subscription) to its loaded items
    public static HashMap<String, ArrayList<PostListItem>> CachedHomeContent;
    // category id to its loaded grid items
    public static HashMap<String, List<PostItem>> CachedCategoryContent;
    public static List<News> CachedNewsContent;

    // types of the actions that wait for a login; each pending action is a JSON string
    public static final String[] ACTION_LIST = {"LIKE"};
    public static List<String> PENDING_ACTIONS = new ArrayList<>();
}
