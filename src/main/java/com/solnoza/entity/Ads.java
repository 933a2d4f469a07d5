/*
 * Carries one advertisement: an identifier, a target URL, an image reference and its pixel size,
 * all package-visible fields with accessors.
 */
package com.solnoza.entity;

public class Ads {

    String ID;
    String Url;
    String Image;
    /**
     * Width and height default to 0 until set, so a caller that computes an aspect ratio from them
     * must handle zero.
     */
    int ImageWidth;
    int ImageHeight;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        Image = image;
    }

    public int getImageWidth() {
        return ImageWidth;
    }

    public void setImageWidth(int imageWidth) {
        ImageWidth = imageWidth;
    }

    public int getImageHeight() {
        return ImageHeight;
    }

    public void setImageHeight(int imageHeight) {
        ImageHeight = imageHeight;
    }
}
