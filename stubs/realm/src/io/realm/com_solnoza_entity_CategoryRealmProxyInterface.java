// Stand-in for the interface Realm's annotation processor generates for com.solnoza.entity.Category.
package io.realm;

public interface com_solnoza_entity_CategoryRealmProxyInterface {
    int realmGet$ID();
    void realmSet$ID(int ID);
    String realmGet$Name();
    void realmSet$Name(String name);
    String realmGet$Description();
    void realmSet$Description(String description);
    String realmGet$Color();
    void realmSet$Color(String color);
    String realmGet$Icons();
    void realmSet$Icons(String icons);
}
