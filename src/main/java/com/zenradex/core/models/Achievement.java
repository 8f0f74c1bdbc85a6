/*
 * Holds one achievement as read from the server. Equality and hash use only the id, so two copies
 * with the same id count as the same entry in lists and sets.
 */
package com.zenradex.core.models;

public class Achievement {
    private int id;
    private String title;
    private String description;
    /** A color string for Color.parseColor, e.g. "#FF9800". */
    private String color;
    private int points;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public int getPoints() {
        return points;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared; title, color and points may differ between equal objects.
        return this == o || (o instanceof Achievement && ((Achievement) o).id == id);
    }

    @Override
    public int hashCode() {
        return id;
    }
}
