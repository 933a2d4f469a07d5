/*
 * Holds the signed-in account as a Realm-persisted record. The constructor copies the fields out
 * of an Account, and DagelanRealm.GetCurrentUser copies them back into the shared current account.
 * Two fields change names on the way: the account's description is stored as ShortBio and its
 * picture string as ProfilePicture. Any new field therefore has to be mapped in both directions.
 */
package com.solnoza.database;

import com.solnoza.entity.Account;

import io.realm.RealmObject;

public class AccountInfo extends RealmObject{

    private String ID;

    private String Username;
    private String Email;
    private String Token;
    private String RefreshToken;
    private String MaritalStatus;

    private String ShortBio;
    private String Line;
    private String Instagram;
    private String ProfilePicture;

    /**
     * Copies each value from the given account. An object built this way is unmanaged until it is
     * added to a Realm, so setters called on it before then change only memory, not storage.
     */
    public AccountInfo(Account model){
        this.ID = model.getID();
        this.Username = model.getUsername();
        this.Email = model.getEmail();
        this.Token = model.getToken();
        this.RefreshToken = model.getRefreshToken();
        this.MaritalStatus = model.getMaritalStatus();
        this.ShortBio = model.getDescription();
        this.Line = model.getLine();
        this.Instagram = model.getInstagram();
        this.ProfilePicture = model.getPpString();

    }
    /**
     * Realm needs a public no-argument constructor to build instances when it reads records, so
     * this must stay even though it sets nothing.
     */
    public AccountInfo() {

    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getRefreshToken() {
        return RefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        RefreshToken = refreshToken;
    }

    public String getMaritalStatus() {
        return MaritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        MaritalStatus = maritalStatus;
    }

    public String getShortBio() {
        return ShortBio;
    }

    public void setShortBio(String shortBio) {
        ShortBio = shortBio;
    }

    public String getLine() {
        return Line;
    }

    public void setLine(String line) {
        Line = line;
    }

    public String getInstagram() {
        return Instagram;
    }

    public void setInstagram(String instagram) {
        Instagram = instagram;
    }

    public String getProfilePicture() {
        return ProfilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        ProfilePicture = profilePicture;
    }
}
