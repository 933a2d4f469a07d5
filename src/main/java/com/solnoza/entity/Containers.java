package com.solnoza.entity;

/**
 * An image container on the media server. Its name is the owner's username and is the folder of
 * the image URLs.
 */
public class Containers {
    private String Name;
    private int Size;
    private String Ctime;

    public Containers() {
    }

    public Containers(String name) {
        Name = name;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setSize(int size) {
        Size = size;
    }

    public void setCtime(String ctime) {
        Ctime = ctime;
    }
}
