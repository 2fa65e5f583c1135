package com.welsazo.android.streamzoo.model;

import com.welsazo.android.streamzoo.AppSetup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the JSON-backed group model: holds the JSON object, compares entries and reads group
 * lists. It also keeps the local "picked earlier" search caches (groups or users).
 */
public abstract class GroupParser {
    protected JSONObject json;

    protected GroupParser(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    /** Called after a setter changed the JSON in place. */
    protected void save() {
    }

    public abstract boolean isSameAs(Object object);

    public abstract boolean matchesJson(JSONObject json);

    /**
     * The groups in the array named field. Entries that are not groups are skipped; a missing
     * array gives an empty list.
     */
    public static List<GroupDesc> parseGroups(JSONObject response, String field) {
        List<GroupDesc> groups = new ArrayList<GroupDesc>();
        JSONArray array = response == null ? null : response.optJSONArray(field);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                GroupDesc group = GroupDesc.fromJson(array.optJSONObject(i));
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /**
     * Puts a picked group or user first in the cached list {arrayField:[...]} stored under
     * cacheKey, drops an older copy of the same entry and keeps at most limit entries.
     */
    public static void addToSearchCache(Object item, String cacheKey, String arrayField, int limit) {
        JSONObject itemJson = null;
        if (item instanceof GroupParser) {
            itemJson = ((GroupParser) item).getJson();
        } else if (item instanceof UserDesc) {
            itemJson = ((UserDesc) item).getJson();
        }
        if (itemJson == null) {
            return;
        }
        try {
            JSONArray entries = new JSONArray();
            entries.put(itemJson);
            JSONObject cached = AppSetup.loadCachedJson(cacheKey, false);
            JSONArray old = cached == null ? null : cached.optJSONArray(arrayField);
            for (int i = 0; old != null && i < old.length() && entries.length() < limit; i++) {
                JSONObject entry = old.optJSONObject(i);
                if (entry != null && !isSameEntry(item, entry)) {
                    entries.put(entry);
                }
            }
            JSONObject result = new JSONObject();
            result.put(arrayField, entries);
            result.put("hasMore", false);
            AppSetup.saveCachedJson(cacheKey, result, false);
        } catch (Exception e) {
            // the cache is only a convenience
        }
    }

    private static boolean isSameEntry(Object item, JSONObject entry) {
        if (item instanceof GroupParser) {
            return ((GroupParser) item).matchesJson(entry);
        }
        return ((UserDesc) item).getUserId().equals(entry.optString("userId"));
    }
}
