/*
 * Persists a category through Realm. The getters and setters route through the realmGet$/realmSet$
 * accessors, which on a plain instance read and write the private fields and in a Realm-managed
 * proxy subclass are overridden to go to the database. getIcons splits a comma-separated Icons
 * value to pick one entry.
 */
package com.solnoza.entity;

import io.realm.RealmObject;
import io.realm.com_solnoza_entity_CategoryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Category extends RealmObject implements com_solnoza_entity_CategoryRealmProxyInterface
{
    /**
     * Only a Realm proxy subclass is a RealmObjectProxy; it gets its object context injected at
     * construction, and a plain instance skips this.
     */
    public Category(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getID() {
        return realmGet$ID();
    }

    public void setID(int ID) {
        realmSet$ID(ID);
    }

    private int ID;


    public String getName() {
        return realmGet$Name();
    }

    public void setName(String name) {
        realmSet$Name(name);
    }

    private String Name;


    public String getDescription() {
        return realmGet$Description();
    }

    public void setDescription(String description) {
        realmSet$Description(description);
    }

    private String Description;

    public String getColor() {
        return realmGet$Color();
    }

    public void setColor(String color) {
            realmSet$Color(color);
    }

    private String Color;



    /**
     * Returns entry n of the comma list and falls back to the first entry when n is past the end.
     * For "a,b,c", n=1 gives "b" and n=5 gives "a". A negative n throws, and a null Icons throws
     * on split.
     */
    public String getIcons(int n) {

        String[] parameters = realmGet$Icons().split(",");

        if(n < parameters.length)
        {
            return parameters[n];

        }else{
            // String.split drops trailing empty parts, so a value made only of commas, such as
            // ",,", yields an empty array and the raw string is returned.
            if(parameters.length > 0)
            {
                return parameters[0];
            }else{
                return realmGet$Icons();
            }

        }
    }

    public void setIcons(String icons) {
        realmSet$Icons(icons);
        }

    private String Icons;

    @Override
    public String realmGet$Color() {
        return Color;
    }

    @Override
    public String realmGet$Description() {
        return Description;
    }

    @Override
    public int realmGet$ID() {
        return ID;
    }

    @Override
    public String realmGet$Icons() {
        return Icons;
    }

    @Override
    public String realmGet$Name() {
        return Name;
    }

    @Override
    public void realmSet$Color(String color) {
        Color = color;
    }

    @Override
    public void realmSet$Description(String description) {
             Description = description;
    }

    @Override
    public void realmSet$ID(int ID) {
        this.ID = ID;
    }

    @Override
    public void realmSet$Icons(String icons) {
                Icons = icons;
    }

    @Override
    public void realmSet$Name(String name) {
           Name = name;
    }
}
