/*
 * Holds a help category's title and an ordered list of its example phrases, which are added one at
 * a time.
 */
package ru.yandex.dictation.content.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A help category: its title and the examples under it.
 */
public class Category {
    private final String mTitle;
    private final List<String> mSubcategories = new ArrayList<String>();

    public Category(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the live list, so later addSubcategory() calls show up in it and callers can change
     * it directly.
     */
    public List<String> getSubcategories() {
        return mSubcategories;
    }

    public void addSubcategory(String subcategory) {
        mSubcategories.add(subcategory);
    }
}
