/*
 * Lists the drawer's MenuItem entries as plain one-line text rows, one per item, with each row's
 * text taken from the item's title string resource.
 */
package ru.yandex.dictation.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.yandex.dictation.fragment.navigation.MenuItem;

/**
 * The drawer's menu: one row per item, showing its title.
 */
public class NavigationMenuListAdapter extends AbstractListAdapter<MenuItem> {

    public NavigationMenuListAdapter(Context context) {
        super(context, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every row this adapter hands out must be the
        // single TextView of simple_list_item_1.
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(getItem(position).getTitleResId());
        return view;
    }
}
