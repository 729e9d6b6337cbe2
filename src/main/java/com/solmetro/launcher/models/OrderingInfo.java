/*
 * Holds one launcher ordering: an id, the ordered item tree, an update time and a marker. The
 * fields are final, but the list and the Date are stored as given, not copied.
 */
package com.solmetro.launcher.models;

import java.util.Date;
import java.util.List;

public class OrderingInfo {

    public static final String DEFAULT_ID = "launchercustomizationinfo";

    public final List<OrderingItem> order;
    public final Date updateTime;
    public final String marker;
    public final String id;

    public OrderingInfo(String id, List<OrderingItem> order, Date updateTime, String marker) {
        this.id = id;
        this.order = order;
        this.updateTime = updateTime;
        this.marker = marker;
    }

}
