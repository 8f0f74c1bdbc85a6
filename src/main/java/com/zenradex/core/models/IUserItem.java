/*
 * Lets author fields be written into an item after loading; Post implements it.
 */
package com.zenradex.core.models;

/**
 * An item written by a user, whose author details can be filled in from elsewhere.
 */
public interface IUserItem {
    void setUserId(int userId);

    void setUserName(String userName);

    void setHasAvatar(boolean hasAvatar);
}
