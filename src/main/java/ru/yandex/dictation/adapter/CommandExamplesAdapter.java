/*
 * Shows a list of command categories where each item expands from a title row into a content row
 * listing the category's subcategories, one per line. Only one item may be open at a time. The
 * expanded title gets a highlight background, set both when a title view is bound and from the
 * expand and collapse callbacks this adapter registers on itself.
 */
package ru.yandex.dictation.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;

import ru.yandex.dictation.R;
import ru.yandex.dictation.content.entity.Category;
import ru.yandex.dictation.util.ResourceUtil;
import ru.yandex.dictation.util.ViewUtil;

public class CommandExamplesAdapter extends ExpandableListItemAdapter<Category>
        implements ExpandableListItemAdapter.ExpandCollapseListener {

    private LayoutInflater mInflater;
    /**
     * Read from a theme attribute, with Color.GRAY passed as the default.
     */
    private int mExpandedItemBackgroundColor;

    public CommandExamplesAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mExpandedItemBackgroundColor = ResourceUtil.getColorFromAttributes(
                context, R.attr.Color_Command_Examples_Expanded_Item_Background, Color.GRAY);
        // Allows one expanded item; the library collapses the earlier one when another expands.
        setLimit(1);
        setExpandCollapseListener(this);
    }

    @NonNull
    @Override
    public View getTitleView(int position, View convertView, @NonNull ViewGroup group) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_command_examples_group, group, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = getItem(position);
        holder.bind(category.getTitle());
        // Set on every bind because a recycled title view may still carry the color of another
        // position.
        convertView.setBackgroundColor(isExpanded(position)
                ? mExpandedItemBackgroundColor
                : Color.TRANSPARENT);
        return convertView;
    }

    @NonNull
    @Override
    public View getContentView(int position, View convertView, @NonNull ViewGroup group) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_command_examples_child, group, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category item = getItem(position);
        StringBuilder subcategories = new StringBuilder();
        // Each subcategory is followed by a newline, so the text ends with one, and a category
        // with no subcategories gives an empty text.
        for (String subcategory: item.getSubcategories()) {
            subcategories.append(subcategory);
            subcategories.append("\n");
        }
        holder.bind(subcategories.toString());
        return convertView;
    }

    @Override
    public void onItemCollapsed(int position) {
        // The view may be null when no title is shown for this position; the bind in getTitleView
        // then sets the color later.
        View view = getTitleView(position);
        if (view != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onItemExpanded(int position) {
        View view = getTitleView(position);
        if (view != null) {
            view.setBackgroundColor(mExpandedItemBackgroundColor);
        }
    }

    private static class ViewHolder {
        private final TextView mTitleView;

        public ViewHolder(View root) {
            // The title and content layouts both hold a TextView with id title, so one holder type
            // serves both.
            mTitleView = (TextView) ViewUtil.findView(root, R.id.title);
        }

        public void bind(String title) {
            mTitleView.setText(title);
        }
    }
}
