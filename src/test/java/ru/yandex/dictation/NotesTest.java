/*
 * Tests the notes list on the main screen and the search screen against the notes content
 * provider. Rows are inserted with chosen modification times, the main activity is started, and
 * the adapter's rows are checked after waiting for the asynchronous load. rows() flattens the
 * adapter into strings with headers and notes marked apart, so whole list layouts can be compared
 * at once. The swipe tests feed touch events to the list, then check the hidden rows, the undo
 * bar's text and the provider's row count once the bar hides.
 */
package ru.yandex.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.dictation.activity.DetailsActivity;
import ru.yandex.dictation.activity.NavigationControllerActivity;
import ru.yandex.dictation.activity.NoteEditorActivity;
import ru.yandex.dictation.content.dal.Notes;
import ru.yandex.dictation.view.PinnedSectionListView;

public class NotesTest extends AppTest {

    /**
     * DAY is a long, so products such as 400 * DAY (34,560,000,000 ms) are computed in long
     * arithmetic rather than overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Sets both title and content to the text, and both creation and modification times to
     * modified, which decides the note's date section and its place in the list.
     */
    private long addNote(String content, long modified) {
        Uri uri = app.getContentResolver().insert(Notes.CONTENT_URI,
                Notes.toContentValues(content, content, modified, modified));
        return ContentUris.parseId(uri);
    }

    /**
     * Counts every stored row; the swipe test uses it to see when a deletion has reached the
     * provider.
     */
    private int noteCount() {
        Cursor cursor = app.getContentResolver().query(Notes.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private NavigationControllerActivity startList() {
        NavigationControllerActivity main = start(NavigationControllerActivity.class);
        nextStarted(); // the first-start screen
        return main;
    }

    /**
     * What each row of the list shows: a header's title, or "  " and a note's title; a hidden
     * (swiped away) row shows nothing.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = texts(list.getAdapter().getView(i, null, list));
            // A row whose view shows no text is skipped, so swiped-away notes drop out of the
            // result even though the adapter still counts them.
            if (texts.isEmpty()) {
                continue;
            }
            String title = texts.get(0);
            // Headers are told apart by the adapter's pinned view type, not by their text. Notes
            // get a two-space prefix so the two kinds can't be confused in an expected list.
            boolean header = ((PinnedSectionListView.PinnedSectionListAdapter) list.getAdapter())
                    .isItemViewTypePinned(list.getAdapter().getItemViewType(i));
            rows.add(header ? title : "  " + title);
        }
        return rows;
    }

    @Test
    public void savedNotesAppearNewestFirstUnderDateHeaders() {
        long now = System.currentTimeMillis();
        addNote("старая", now - 400 * DAY);
        addNote("вчерашняя", now - DAY);
        addNote("первая", now - 2000);
        addNote("вторая", now - 1000);
        NavigationControllerActivity main = startList();
        PinnedSectionListView list = main.findView(R.id.pinned_list);
        // Four notes in three date sections give 7 adapter items: three headers plus four notes.
        waitFor("the notes", () -> list.getAdapter().getCount() == 7);

        // Notes modified 1000 and 2000 ms ago fall under "Сегодня", one a day old under "Вчера",
        // and one 400 days old under "Более года назад". Within a section the newer note comes
        // first.
        assertEquals(List.of("Сегодня", "  вторая", "  первая", "Вчера", "  вчерашняя", "Более года назад", "  старая"),
                rows(list));
        assertEquals(View.GONE, main.findView(R.id.empty_content).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void theSectionHeaderStaysPinnedWhileItsNotesScroll() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            addNote("заметка " + i, now - i * 1000);
        }
        NavigationControllerActivity main = startList();
        PinnedSectionListView list = main.findView(R.id.pinned_list);
        // Twenty notes from the last 20 seconds share one section, giving 21 items: one header and
        // twenty notes.
        waitFor("the notes", () -> list.getAdapter().getCount() == 21);
        drawFor(main, 50);
        // At the top of the list the header sits in its own place, so the pinned position is -1.
        // After selecting item 5 the section header at position 0 becomes the pinned one.
        assertEquals(-1, list.getPinnedPosition());

        list.setSelection(5);
        drawFor(main, 50);
        assertEquals(0, list.getPinnedPosition());
    }

    @Test
    public void withNoNotesTheEmptyViewShows() {
        NavigationControllerActivity main = startList();
        // With no notes, the empty view turning visible is what marks the end of the load.
        waitFor("the load", () -> main.findView(R.id.empty_content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findView(R.id.pinned_list).getVisibility());
    }

    @Test
    public void tappingANoteOpensTheEditorOnIt() {
        long id = addNote("купить хлеб", System.currentTimeMillis());
        NavigationControllerActivity main = startList();
        ListView list = main.findView(R.id.pinned_list);
        waitFor("the note", () -> list.getAdapter().getCount() == 2);
        // Position 1 is the note, since position 0 is its date header. The editor intent must
        // carry that note's stored id as note_id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));

        Intent editor = nextStarted();
        assertEquals(NoteEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(id, editor.getLongExtra("note_id", -1));
    }

    /** Swipes the list's row at that position to the right, as a finger would. */
    private static void swipe(NavigationControllerActivity main, ListView list, int position) {
        // Drawing first lays out the rows, so getChildAt and the row sizes are valid.
        drawFor(main, 50);
        // List children are indexed from the first visible position, so the adapter position is
        // shifted by it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // Touches go to the row's vertical middle in screen coordinates: the list's on-screen top,
        // plus the row's top, plus half its height.
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves start at x = 30, 20 px right of the down point, and step by 20 up to the list's
        // width, each timed x ms after the down. The up lands at the right edge 400 ms in.
        for (int x = 30; x <= list.getWidth(); x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // Half a second of drawing lets the swipe finish its effect on the list before the caller
        // checks rows.
        drawFor(main, 500);
    }

    @Test
    public void aSwipedNoteHidesUntilUndoneOrDeletedWhenTheBarGoes() {
        long now = System.currentTimeMillis();
        addNote("первая", now - 2000);
        addNote("вторая", now - 1000);
        NavigationControllerActivity main = startList();
        ListView list = main.findView(R.id.pinned_list);
        waitFor("the notes", () -> list.getAdapter().getCount() == 3);

        swipe(main, list, 1);
        // Position 1 is the newest note, "вторая", so after the swipe only the header and "первая"
        // show text.
        assertEquals(List.of("Сегодня", "  первая"), rows(list));
        View bar = main.findView(R.id.notification_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(texts(bar).contains("Удалена 1 заметка"));

        // Undo brings the row back, and both notes are still stored.
        main.findView(R.id.notification_bar_button).performClick();
        assertEquals(List.of("Сегодня", "  вторая", "  первая"), rows(list));
        assertEquals(2, noteCount());

        // two hidden rows on screen at once, each drawn as a blank view of its own
        addNote("третья", now - 3000);
        waitFor("the new note", () -> list.getAdapter().getCount() == 4);
        swipe(main, list, 1);
        swipe(main, list, 2);
        assertEquals(List.of("Сегодня", "  третья"), rows(list));
        assertNotSame(list.getChildAt(1), list.getChildAt(2));
        // The bar's message is the removed_notes plural for a count of 2, so both swipes are
        // reported together.
        assertTrue(texts(bar).contains(app.getResources().getQuantityString(R.plurals.removed_notes, 2, 2)));
        // Idling past undo_bar_hide_delay plus 100 ms lets the bar hide. After that, the provider
        // must drop to one row and the adapter to two items.
        idleFor(app.getResources().getInteger(R.integer.undo_bar_hide_delay) + 100);
        assertEquals(View.GONE, bar.getVisibility());
        waitFor("the deletion", () -> noteCount() == 1);
        waitFor("the list", () -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Сегодня", "  третья"), rows(list));
    }

    @Test
    public void searchFindsNotesByTitleOrContentIgnoringCase() throws Exception {
        long now = System.currentTimeMillis();
        addNote("Купить МОЛОКО", now - 2000);
        // Inserted directly so title and content differ: "молоко" matches this note only through
        // its content, and matches the first note's "МОЛОКО" only by ignoring case.
        app.getContentResolver().insert(Notes.CONTENT_URI,
                Notes.toContentValues("Список", "хлеб и молоко", now - 1000, now - 1000));
        long other = addNote("Позвонить маме", now);
        NavigationControllerActivity main = startList();
        ((Toolbar) main.findView(R.id.toolbar)).getMenu().performIdentifierAction(R.id.search, 0);
        DetailsActivity search = follow(nextStarted());
        ListView results = search.findView(R.id.list);
        EditText query = (EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.search_view);

        query.setText("молоко");
        waitFor("two results", () -> results.getAdapter().getCount() == 2);
        query.setText("МАМ");
        waitFor("one result", () -> results.getAdapter().getCount() == 1);
        // An empty query shows no results rather than every note.
        query.setText("");
        waitFor("no results", () -> results.getAdapter().getCount() == 0);

        query.setText("позвонить");
        waitFor("one result", () -> results.getAdapter().getCount() == 1);
        // Tapping a result must start the editor on that note's id while the search screen stays
        // open.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, results.getAdapter().getItemId(0));
        assertEquals(other, nextStarted().getLongExtra("note_id", -1));
        assertFalse(search.isFinishing());
    }
}
