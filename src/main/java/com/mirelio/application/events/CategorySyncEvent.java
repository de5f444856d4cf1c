/*
 * Event holding a list of categories, with a lookup that filters it by parent id.
 */
package com.mirelio.application.events;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.models.Category;

public class CategorySyncEvent {
    private final List<Category> mCategories;

    public CategorySyncEvent(List<Category> categories) {
        this.mCategories = categories;
    }

    //helper methods
    public List<Category> getCategories(String parentId) {
        // Builds a new list of the categories whose parent id equals parentId, in list order. A
        // null parentId throws, and categories with a null parent id never match.
        List<Category> categories = new ArrayList<>();
        for (Category category : mCategories) {
            if (parentId.equals(category.getParentId())) {
                categories.add(category);
            }
        }
        return categories;
    }
}
