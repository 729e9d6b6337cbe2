/*
 * Converts an ordering record (its id, sync marker, update time and ordered list of items) to and
 * from JSON. The item and Date converters come from the registry. Each element of OrderedList is
 * itself a JSON string handled by the item converter, and UpdateTime is whatever text the Date
 * converter reads and writes. Reading returns null when a required key is missing or the text is
 * not a JSON object.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.api.response.Converter.ConverterRegistry;
import com.solmetro.launcher.models.OrderingInfo;
import com.solmetro.launcher.models.OrderingItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderingInfoSerializer implements Converter<OrderingInfo> {

    private final Converter<OrderingItem> itemSerializer = ConverterRegistry.find(OrderingItem.class, ContentType.JSON);
    private final Converter<Date> dateSerializer = ConverterRegistry.find(Date.class, ContentType.JSON);

    private OrderingInfo parseOrderingInfo(JSONObject jo) {

        JSONArray orderingListJSON = jo.getJSONArray("OrderedList");
        List<OrderingItem> orderingItems = new ArrayList<OrderingItem>();
        String orderingId = jo.getString("id");

        // Items the item converter cannot parse come back as null and are left out, so the list
        // may be shorter than OrderedList.
        for (int i = 0; i < orderingListJSON.length(); i++) {
            OrderingItem item = itemSerializer.fromJson(orderingListJSON.getString(i));
            if(item != null) {
                orderingItems.add(item);
            }
        }

        Date updateTime = dateSerializer.fromJson(jo.getString("UpdateTime"));
        String marker = jo.getString("SyncMarker");

        return new OrderingInfo(orderingId, orderingItems, updateTime, marker);
    }

    @Override
    public OrderingInfo fromJson(String responseJSON) {
        try {
            JSONObject jo = new JSONObject(responseJSON);
            return parseOrderingInfo(jo);
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject buildJsonObject(OrderingInfo object) {
        JSONObject orderingInfo = new JSONObject();
        try {
            orderingInfo.put("id",object.id);
            orderingInfo.put("UpdateTime", dateSerializer.toJson(object.updateTime));
            orderingInfo.put("SyncMarker",object.marker);
            JSONArray items = new JSONArray();

            // Items are stored as strings, the form that parseOrderingInfo reads back with
            // getString.
            for (OrderingItem item : object.order) {
                items.put(itemSerializer.toJson(item));
            }
            orderingInfo.put("OrderedList", items);
        } catch (JSONException e) {
        }
        return orderingInfo;
    }

    @Override
    public String toJson(OrderingInfo object) {
        return buildJsonObject(object).toString();
    }
}
