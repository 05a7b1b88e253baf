/*
 * Contract for turning help data, given either as a resource id or as a JSON string already in
 * memory, into a list of categories, throwing IO or JSON errors on failure.
 */
package ru.yandex.dictation.content.dal.help;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import ru.yandex.dictation.content.entity.Category;

/**
 * Интерфейс для парсеров помощи.
 */
public interface HelpCategoriesParser {
    List<Category> parseCategories(Context context, int sourceResId) throws IOException, JSONException;

    List<Category> parseCategories(Context context, String sourceJson) throws IOException, JSONException;
}
