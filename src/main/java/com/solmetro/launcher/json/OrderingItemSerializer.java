/*
 * Converts an ordering tree to and from JSON. Each node's Type is either Group, which holds a Name
 * and a nested OrderedList of children, or an application entry, which holds an App ID and an
 * ISASection flag. parseItem dispatches on Type and parseGroup calls back into it for each child,
 * so trees of any depth are read recursively. toJsonObject mirrors this recursion when writing.
 */
package com.solmetro.launcher.json;

import com.solmetro.launcher.api.response.Converter;
import com.solmetro.launcher.models.OrderingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderingItemSerializer implements Converter<OrderingItem> {

    private OrderingItem parseApplicationItem(JSONObject jo) {
        // Only the integer 1 marks a section. Any other number reads as false.
        Boolean isSection = jo.getInt("ISASection") == 1;
        String appID = jo.getString("App ID");
        return new OrderingItem(OrderingItem.Type.Application, null, isSection , appID , Collections.<OrderingItem>emptyList());
    }

    @Override
    public OrderingItem fromJson(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            return parseItem(jo);

        } catch (JSONException e) {
            return null;
        }
    }

    private OrderingItem parseGroup (JSONObject root) {
        String name = root.getString("Name");

        List<OrderingItem> children = new ArrayList<OrderingItem>();
        if (root.has("OrderedList")) {
            // Children here are nested JSON objects, unlike the string entries of the top-level
            // list that OrderingInfoSerializer reads.
            JSONArray groupList = root.getJSONArray("OrderedList");
            for (int i = 0; i < groupList.length(); i++) {
                children.add(parseItem(groupList.getJSONObject(i)));
            }
        }

        return new OrderingItem(OrderingItem.Type.Group, name, false, null, children);
    }

    private OrderingItem parseItem(JSONObject jo) {
        OrderingItem.Type type = OrderingItem.Type.valueOf(jo.getString("Type"));
        if (type == OrderingItem.Type.Group) {
            return parseGroup(jo);
        } else {
            return parseApplicationItem(jo);
        }
    }

    private JSONObject toJsonObject(OrderingItem object) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Type", object.type.toString());
            // org.json drops a key that is put with a null value. So an application entry is
            // written without Name, and a group without App ID.
            obj.put("Name", object.name);
            obj.put("App ID", object.appId);
            obj.put("ISASection", object.isSection ? 1 : 0);

            // A group with no children omits OrderedList, and parseGroup reads that back as an
            // empty list.
            if (object.children.size() > 0) {
                JSONArray array = new JSONArray();

                for (OrderingItem item : object.children) {
                    array.put(toJsonObject(item));
                }
                obj.put("OrderedList", array);
            }
        } catch (JSONException e) {}

        return obj;
    }

    @Override
    public String toJson(OrderingItem object) {
        return toJsonObject(object).toString();
    }
}
