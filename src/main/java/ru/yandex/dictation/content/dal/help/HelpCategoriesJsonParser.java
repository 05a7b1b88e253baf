/*
 * Reads help topics from JSON that is a top-level array of objects, each holding a "title" string
 * and a "children" array of strings. Each object becomes a Category whose subcategories are those
 * strings, kept in source order. The resource-id overload loads the text and delegates to the
 * string overload.
 */
package ru.yandex.dictation.content.dal.help;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.dictation.content.entity.Category;
import ru.yandex.dictation.util.ResourceUtil;

/**
 * Парсер JSON документов с темами помощи
 */
public class HelpCategoriesJsonParser implements HelpCategoriesParser {
    private static final String CHILDREN = "children";
    private static final String TITLE = "title";

    @Override
    public List<Category> parseCategories(Context context, int sourceResId)
            throws IOException, JSONException {
        // The raw resource is decoded as UTF-8 before parsing.
        return parseCategories(context, ResourceUtil.getUtf8StringResource(context, sourceResId));
    }

    @Override
    public List<Category> parseCategories(Context context, String source)
            throws IOException, JSONException {
        // A source that is not a JSON array, or an entry missing "title" or "children", throws
        // JSONException. No partial list is returned in that case.
        JSONArray categories = new JSONArray(source);

        List<Category> contents = new ArrayList<Category>();
        int size = categories.length();
        for (int i = 0; i < size; i++) {
            JSONObject categoryNode = categories.getJSONObject(i);
            Category category = new Category(categoryNode.getString(TITLE));
            JSONArray children = categoryNode.getJSONArray(CHILDREN);
            parseChildren(category, children);
            contents.add(category);
        }

        return contents;
    }

    private void parseChildren(Category category, JSONArray children) throws JSONException {
        int size = children.length();
        for (int i = 0; i < size; i++) {
            category.addSubcategory(children.getString(i));
        }
    }
}
