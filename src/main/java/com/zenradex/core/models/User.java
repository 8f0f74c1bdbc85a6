/*
 * The basic user record shared by profiles and contest players: id, name, avatar flag and level,
 * with equality and hash by id.
 */
package com.zenradex.core.models;

public class User {
    private int id;
    private String name;
    private boolean hasAvatar;
    private int level;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasAvatar() {
        return hasAvatar;
    }

    public void setHasAvatar(boolean hasAvatar) {
        this.hasAvatar = hasAvatar;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Users of the same kind are equal by id, so lists find them by id. */
    @Override
    public boolean equals(Object o) {
        // Comparing classes rather than using instanceof keeps equals symmetric across subclasses:
        // a Player and a Profile with id 7 are not equal, and neither one equals a User with id 7.
        return this == o || (o != null && o.getClass() == getClass() && ((User) o).id == id);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
