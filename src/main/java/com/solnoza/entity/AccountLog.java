package com.solnoza.entity;

/**
 * One entry of a user's activity log: what was done ("login", "like", "comment", ...), on which
 * post, and how long ago.
 */
public class AccountLog {
    private Account Account;
    private String Activity;
    private Post Post;
    private String Age;

    public void setAccount(Account account) {
        Account = account;
    }

    public String getActivity() {
        return Activity;
    }

    public void setActivity(String activity) {
        Activity = activity;
    }

    public Post getPost() {
        return Post;
    }

    public void setPost(Post post) {
        Post = post;
    }

    public void setAge(String age) {
        Age = age;
    }
}
