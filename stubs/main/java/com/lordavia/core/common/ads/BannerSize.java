package com.lordavia.core.common.ads;

/**
 * Stand-in for an ad network's banner size: the size a banner would be asked for.
 */
public enum BannerSize {
    BANNER;

    private int width;
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
