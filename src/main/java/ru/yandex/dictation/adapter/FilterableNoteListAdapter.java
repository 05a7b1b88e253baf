/*
 * Binds note rows with their title and modification time. The cursor starts out null, and cursors
 * arrive later, for example from filtering through the query provider set in the constructor.
 */
package ru.yandex.dictation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.yandex.dictation.R;
import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.content.filterprovider.NotesFilterQueryProvider;
import ru.yandex.dictation.util.DateTimeUtil;
import ru.yandex.dictation.util.ViewUtil;

public class FilterableNoteListAdapter extends AbstractCursorAdapter {

    public FilterableNoteListAdapter(Context context) {
        super(context, null);
        // CursorAdapter runs this provider for filter requests and shows the cursor it returns.
        setFilterQueryProvider(new NotesFilterQueryProvider(context));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.list_item_note, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView titleView = (TextView) ViewUtil.findView(view, R.id.title);
        titleView.setText(Notes.getTitle(cursor));

        TextView dateTimeView = (TextView) ViewUtil.findView(view, R.id.date_time);
        long dateTime = Notes.getDateModified(cursor);

        // Notes modified today show only the time; any other note shows only the date.
        if (DateTimeUtil.isToday(dateTime)) {
            dateTimeView.setText(DateTimeUtil.getFormattedTime(mContext, dateTime));
        } else {
            dateTimeView.setText(DateTimeUtil.getFormattedDate(mContext, dateTime));
        }
    }
}
