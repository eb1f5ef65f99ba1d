/*
 * Image reference with its width and height, as received from the server.
 */
package com.calnotix.callkit.bean;

/**
 * An image of a moment.
 */
public class ImageInfo {
    public String url;
    public int width;
    public int height;
}
