/*
 * Shows notes under date headers. The constructor registers six criteria, from today to older than
 * a year, and the parent walks the cursor matching rows to them in that order, so the cursor must
 * list notes newest first. Row views show title and modification time, header views show the
 * criterion's name, and headers are the view type reported as pinned to PinnedSectionListView.
 */
package ru.yandex.dictation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.yandex.dictation.R;
import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.util.DateTimeUtil;
import ru.yandex.dictation.util.ViewUtil;
import ru.yandex.dictation.view.PinnedSectionListView;

public class SectionNoteListAdapter extends AbstractSectionCursorAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    public SectionNoteListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        // Order matters: the parent only moves forward through this list, so a criterion is
        // reached only once rows stop matching the ones before it.
        addGroupCriteria(new TodayCriteria());
        addGroupCriteria(new YesterdayCriteria());
        addGroupCriteria(new EarlierThisWeekCriteria());
        addGroupCriteria(new EarlierThisMonthCriteria());
        addGroupCriteria(new EarlierThisYearCriteria());
        addGroupCriteria(new OlderThanYearCriteria());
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

        // Today and yesterday rows show only the time, since their header already names the day;
        // older rows show both date and time.
        if (DateTimeUtil.isToday(dateTime) || DateTimeUtil.isYesterday(dateTime)) {
            dateTimeView.setText(DateTimeUtil.getFormattedTime(mContext, dateTime));
        } else {
            dateTimeView.setText(DateTimeUtil.getFormattedDateAndTime(mContext, dateTime));
        }
    }

    @Override
    public View newSectionView(Context context, GroupCriteria groupCriteria, ViewGroup parent) {
        return mInflater.inflate(R.layout.list_item_note_section, parent, false);
    }

    @Override
    public void bindSectionView(View view, Context context, GroupCriteria groupCriteria) {
        TextView titleView = (TextView) ViewUtil.findView(view, R.id.title);
        // The parent passes mContext as the context argument, so either one gives the same
        // strings.
        titleView.setText(groupCriteria.getGroupName(mContext));
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only section headers are reported as the pinned type.
        return viewType == TYPE_HEADER;
    }

    private static class OlderThanYearCriteria implements GroupCriteria {
        @Override
        public String getGroupName(Context context) {
            return context.getString(R.string.older_than_year);
        }

        @Override
        public boolean contains(Cursor cursor) {
            // Matches every row, and as the last criterion it also receives any rows the walk
            // could not place earlier.
            return true;
        }
    }

    private static class EarlierThisYearCriteria implements GroupCriteria {
        @Override
        public String getGroupName(Context context) {
            return context.getString(R.string.earlier_this_year);
        }

        @Override
        public boolean contains(Cursor cursor) {
            long dateTime = Notes.getDateModified(cursor);
            // Notes.getDateModified reads the cursor's current row, which the parent has moved to
            // before calling contains.
            return DateTimeUtil.isEarlierThisYear(dateTime);
        }
    }

    private static class EarlierThisMonthCriteria implements GroupCriteria {
        @Override
        public String getGroupName(Context context) {
            return context.getString(R.string.earlier_this_month);
        }

        @Override
        public boolean contains(Cursor cursor) {
            long dateTime = Notes.getDateModified(cursor);
            return DateTimeUtil.isEarlierThisMonth(dateTime);
        }
    }

    private static class EarlierThisWeekCriteria implements GroupCriteria {
        @Override
        public String getGroupName(Context context) {
            return context.getString(R.string.earlier_this_week);
        }

        @Override
        public boolean contains(Cursor cursor) {
            long dateTime = Notes.getDateModified(cursor);
            return DateTimeUtil.isEarlierThisWeek(dateTime);
        }
    }

    private static class YesterdayCriteria implements GroupCriteria {
        @Override
        public String getGroupName(Context context) {
            return context.getString(R.string.yesterday);
        }

        @Override
        public boolean contains(Cursor cursor) {
            long dateTime = Notes.getDateModified(cursor);
            return DateTimeUtil.isYesterday(dateTime);
        }
    }

    private static class TodayCriteria implements GroupCriteria {
        @Override
        public String getGroupName(Context context) {
            return context.getString(R.string.today);
        }

        @Override
        public boolean contains(Cursor cursor) {
            long dateTime = Notes.getDateModified(cursor);
            // Timestamps later than now also count as today, so notes dated ahead of the clock
            // stay under the first header.
            return DateTimeUtil.isToday(dateTime) || System.currentTimeMillis() < dateTime;
        }
    }
}
