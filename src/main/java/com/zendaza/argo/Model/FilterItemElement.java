package com.zendaza.argo.Model;

/**
 * An item id and its title, e.g. a gift code and its token price.
 */
public class FilterItemElement {
    private final String itemId;
    private final String title;

    public FilterItemElement(String itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }
}
