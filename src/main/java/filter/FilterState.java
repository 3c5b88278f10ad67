package filter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.vault.TextUtil;

import com.dalletra.secretsafelite.SecretSafe;

/**
 * The search filter of the secret list: a title text and the shown types.
 */
public class FilterState {

    private String titleFilter = "";
    private Map<String, Boolean> typeFilter;

    public void setTitleFilter(String title) {
        titleFilter = title == null ? "" : title;
    }

    /**
     * @param types type name to shown (true) or hidden (false); types not named are shown
     */
    public void setTypeFilter(Map<String, Boolean> types) {
        typeFilter = types;
    }

    public boolean isActive() {
        return getWhereClause() != null;
    }

    public void reset() {
        titleFilter = "";
        typeFilter = null;
    }

    /**
     * @return the where clause over the list's columns, or null if the filter shows all
     */
    public String getWhereClause() {
        ArrayList<String> parts = new ArrayList<>();
        if (titleFilter.length() > 0) {
            String pattern = titleFilter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            parts.add("title LIKE " + TextUtil.singleQuote("%" + pattern + "%") + " ESCAPE '\\'");
        }
        if (typeFilter != null) {
            ArrayList<String> hidden = new ArrayList<>();
            for (Map.Entry<String, Boolean> type : typeFilter.entrySet()) {
                if (!type.getValue()) {
                    hidden.add(TextUtil.singleQuote(type.getKey()));
                }
            }
            if (!hidden.isEmpty()) {
                parts.add("type NOT IN (" + String.join(",", hidden) + ")");
            }
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    /**
     * @return the order of the sort setting: by title, or the newest first
     */
    public String getOrderClause() {
        return "modified".equals(SecretSafe.sortOrder) ? "modified DESC" : "title COLLATE NOCASE ASC";
    }

    public void saveState(Bundle state) {
        state.putString("filterTitle", titleFilter);
        if (typeFilter != null) {
            Bundle types = new Bundle();
            for (Map.Entry<String, Boolean> type : typeFilter.entrySet()) {
                types.putBoolean(type.getKey(), type.getValue());
            }
            state.putBundle("filterTypes", types);
        }
    }

    public void restoreState(Bundle state) {
        setTitleFilter(state.getString("filterTitle"));
        Bundle types = state.getBundle("filterTypes");
        typeFilter = null;
        if (types != null) {
            typeFilter = new HashMap<>();
            for (String key : types.keySet()) {
                typeFilter.put(key, types.getBoolean(key));
            }
        }
    }
}
