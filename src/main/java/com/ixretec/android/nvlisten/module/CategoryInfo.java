package com.ixretec.android.nvlisten.module;

import com.ixretec.android.nvlisten.util.JSONUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One category of get_category_list. Serializable so that fragments can keep a list of them in
 * their saved state.
 */
public class CategoryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_IMG = "img";
    private static final String KEY_SUBCATEGORY = "subcategory";

    private String id;
    private String name;
    private String cover;
    private boolean subcategory;

    public CategoryInfo() {
    }

    /**
     * Returns null for a null object. value is the category id, img its cover (may be empty).
     */
    public static CategoryInfo getInstance(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        CategoryInfo info = new CategoryInfo();
        info.setId(JSONUtils.resolveString(jsonObj, KEY_VALUE));
        info.setName(JSONUtils.resolveString(jsonObj, KEY_NAME));
        info.setCover(JSONUtils.resolveString(jsonObj, KEY_IMG));
        info.setSubcategory(JSONUtils.resolveBoolean(jsonObj, KEY_SUBCATEGORY));
        return info;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * true when the category has child categories.
     */
    public boolean isSubcategory() {
        return subcategory;
    }

    public void setSubcategory(boolean subcategory) {
        this.subcategory = subcategory;
    }
}
