/*
 * One node in a launcher ordering tree: either an application or a group, with child items held in
 * children.
 */
package com.solmetro.launcher.models;

import java.util.List;

public class OrderingItem {

    public enum Type {
        Application,
        Group
    }

    public final Type type;
    public final String name;
    public final Boolean isSection;
    public final String appId;
    public final List<OrderingItem> children;

    public OrderingItem(Type type, String name, Boolean isSection, String appId, List<OrderingItem> children) {
        this.type = type;
        this.name = name;
        this.isSection = isSection;
        this.appId = appId;
        this.children = children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderingItem that = (OrderingItem) o;

        // Equality and the hash use only appId. Two items with the same appId are equal whatever
        // their name, type or children, and items with a null appId all equal each other, so a
        // HashSet would keep only one of two such groups.
        return appId != null ? appId.equals(that.appId) : that.appId == null;

    }

    @Override
    public int hashCode() {
        return appId != null ? appId.hashCode() : 0;
    }
}
