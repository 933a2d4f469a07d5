/*
 * Holds one user's profile and session data as plain mutable fields with getters and setters, with
 * no validation or derived values. Text fields start null unless a constructor or an initializer
 * sets them, while the counters and flags start at zero and false. The picture is kept both as a
 * Bitmap and as a string, and each is set on its own.
 */
package com.solnoza.entity;

import android.graphics.Bitmap;

public class Account {

    /**
     * Starts Email, Username and Password as empty strings so callers can use them without null
     * checks; ID, token and the other strings stay null.
     */
    public Account()
    {
        Email = "";
        Username = "";
        Password = "";
    }

    private String ID;

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    private String Email;

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    private String Username;

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    private String Password;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private String token;


    public String getJoinDate() {
        return JoinDate;
    }

    public void setJoinDate(String joinDate) {
        JoinDate = joinDate;
    }

    private String JoinDate;



    /**
     * Unlike the no-argument constructor, this one does not chain to it, so Password stays null
     * here rather than empty.
     */
    public Account(String Email, String Username)
    {
        this.setEmail(Email);
        this.setUsername(Username);

    }

    /**
     * Sets all four values through the setters; JoinDate, token and the other strings remain null.
     */
    public Account(String ID, String Email,String Username,String Password)
    {
        this.setID(ID);
        this.setEmail(Email);
        this.setUsername(Username);
        this.setPassword(Password);

    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }

    /**
     * Defaults to false until a caller sets it, as does isBlocked.
     */
    private boolean isActive = false;


    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    private String Description = "";

    public void setLocation(String location) {
        this.location = location;
    }


    public String getLocation() {
        return location;
    }

    private String location;


    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }


    public String getMaritalStatus() {
        return maritalStatus;
    }

    private String maritalStatus;

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    private String line;

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    private String instagram;



    public Bitmap getProfpict() {
        return Profpict;
    }

    public void setProfpict(Bitmap profpict) {
        Profpict = profpict;
    }

    /**
     * Stays null until set; PpString is not derived from it, so the two can hold different
     * pictures.
     */
    private Bitmap Profpict = null;


    public String getPpString() {
        return PpString;
    }

    public void setPpString(String ppString) {
        PpString = ppString;
    }

    private String PpString;


    public String getTokenFB() {
        return tokenFB;
    }

    public void setTokenFB(String tokenFB) {
        this.tokenFB = tokenFB;
    }

    private String tokenFB;

    public boolean getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    private boolean isBlocked = false;

    public int getSubscriber() {
        return Subscriber;
    }

    public void setSubscriber(int subscriber) {
        Subscriber = subscriber;
    }

    /**
     * The counters start at zero and only change through their setters; nothing here keeps them in
     * step with other data.
     */
    private  int Subscriber = 0;

    public int getSubscribeTo() {
        return SubscribeTo;
    }

    public void setSubscribeTo(int subscribeTo) {
        SubscribeTo = subscribeTo;
    }

    private int SubscribeTo = 0;


    public int getPostCount() {
        return PostCount;
    }

    public void setPostCount(int postCount) {
        PostCount = postCount;
    }

    private int PostCount = 0;


    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Null until a refresh token is stored; token and tokenFB are separate fields and are not
     * touched by this setter.
     */
    private String refreshToken = null;

    /**
     * setIsNew and setNew both write the same isNew field, so either may be used.
     */
    public void setIsNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    public boolean isNew()
    {
        return isNew;
    }


    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * A plain boolean field, so it defaults to false.
     */
    private boolean isNew;


    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    private boolean isSubscribed;
}
