/*
 * Loads help categories in the background from a raw resource through HelpCategoriesJsonParser,
 * returning an empty list instead of failing.
 */
package ru.yandex.dictation.content.loader;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.dictation.content.dal.help.HelpCategoriesJsonParser;
import ru.yandex.dictation.content.dal.help.HelpCategoriesParser;
import ru.yandex.dictation.content.entity.Category;

/**
 * Загрузчик помощи
 */
public class HelpCategoriesLoader extends AbstractLoader<List<Category>> {
    private static final String LOG_TAG = "HelpCategoriesLoader";

    private int mResourceId;

    public HelpCategoriesLoader(Context context, int resourceId) {
        super(context);
        mResourceId = resourceId;
    }

    @Override
    public List<Category> loadInBackground() {
        // A fresh list is always returned, never null.
        List<Category> contents = new ArrayList<Category>();
        HelpCategoriesParser parser = new HelpCategoriesJsonParser();

        try {
            // The parser hands back its list only after parsing completes, so an error partway
            // through leaves this list empty rather than half-filled.
            contents.addAll(parser.parseCategories(getContext(), mResourceId));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to parse help content. " + e.getMessage());
        }

        return contents;
    }
}
