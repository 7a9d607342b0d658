/*
 * An ad slot, described only by its network type.
 */
package com.lordavia.core.ad.model;

public interface AdUnit {
    enum Type {
        TYPE_ADMOB, TYPE_FACEBOOK_ALL, TYPE_FACEBOOK_SMALL
    }

    Type getType();
}
