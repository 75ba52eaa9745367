/*
 * Tests game and picker widgets under Robolectric: CrossWord placement, WordSearchView selection
 * by touch and its measure-time posting, YearFragment keeping its year range across activity
 * recreation, and PickWordView's letter picking and sizing. The helpers reach cells by child
 * index, so they depend on the view trees these widgets build. In WordSearchView each row holds
 * containers whose first child is the cell. In PickWordView the answer row comes first, then a
 * table whose letter tiles hold their text at child 1. Simulated main-looper time is advanced so
 * layout and delayed actions run before views are touched.
 */
package com.fendenia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendenia.crossword.CrossWord;
import com.fendenia.crossword.CrossWordUtils;
import com.mitavo.sundatepicker.R;
import com.mitavo.sundatepicker.fragments.YearFragment;
import com.mitavo.sundatepicker.interfaces.DateInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** Start and end cells (row, column) of word in the grid, read along every line with CrossWordUtils.getWord. */
    static Point[] find(char[][] grid, String word) {
        // n is the step count from first to last letter; for "dog", n = 2, so end lies two cells
        // from start along (dr, dc).
        int n = word.length() - 1;
        for (int r = 0; r < grid.length; r++)
            for (int c = 0; c < grid[0].length; c++)
                for (int dr = -1; dr <= 1; dr++)
                    for (int dc = -1; dc <= 1; dc++) {
                        // Point.x is used as the row and y as the column here, not as screen
                        // coordinates.
                        Point start = new Point(r, c), end = new Point(r + dr * n, c + dc * n);
                        // The (0, 0) direction is skipped, and ends off the grid are rejected
                        // before reading. Since all eight directions are tried, a word laid
                        // backwards is found from its other end, and the first match in row-major
                        // order wins.
                        if ((dr != 0 || dc != 0) && end.x >= 0 && end.y >= 0 && end.x < grid.length && end.y < grid[0].length
                                && CrossWordUtils.getWord(grid, start, end).equals(word))
                            return new Point[] {start, end};
                    }
        return null;
    }

    private static View cell(View grid, int row, int column) {
        // Row group at index row, then the cell's container at index column, then the container's
        // first child.
        return ((ViewGroup) ((ViewGroup) ((ViewGroup) grid).getChildAt(row)).getChildAt(column)).getChildAt(0);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void crossWordPlacesWordsAndRejectsSubWords() {
        CrossWord crossWord = new CrossWord(8, 8);
        List<Pair<String, CrossWord.AddResult>> result = crossWord.AddWords(new String[] {"cat", "bird", "cats", "dog"});
        StringBuilder results = new StringBuilder();
        for (Pair<String, CrossWord.AddResult> r : result)
            results.append(r.first).append('=').append(r.second).append(' ');
        // The expected order is the input sorted by length, longest first, with input order kept
        // among equals: bird before cats, cat before dog. cat is refused as a sub-word because
        // cats contains it.
        assertEquals("bird=Successfully cats=Successfully cat=Unsuccessfully_SubWord dog=Successfully ", results.toString());
        // cat is not searched, since it lies inside cats anyway.
        for (String word : new String[] {"cats", "bird", "dog"})
            assertNotNull(word, find(crossWord.GetBoard(), word));
        // Every cell holding a letter means the free cells were filled after the words were
        // placed.
        for (char[] row : crossWord.GetBoard())
            for (char ch : row)
                assertTrue(crossWord.isLetter(ch));
    }

    @Test
    public void wordSearchDragSelectsAndMarksWord() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DefaultWordSearchAdapter adapter = new DefaultWordSearchAdapter(Arrays.asList("cat", "dog"), 5, 5);
        WordSearchView view = new WordSearchView(activity);
        Drawable matched = new ColorDrawable(0xff00ff00);
        // Only the third drawable, matched, is checked later, and by identity.
        view.setItemDrawables(new ColorDrawable(0), new ColorDrawable(0xffff0000), matched, new ColorDrawable(0));
        final List<String> found = new ArrayList<>();
        view.setOnSearchListener(new WordSearchView.OnSearchListener() {
            public void onMatchWord(String word) { found.add(word); }
            public void onTryFail() { found.add("fail"); }
        });
        view.setWordSearchAdapter(adapter);
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Lets layout and posted work finish so the cells have sizes and screen positions before
        // they are read.
        idle(1000);
        Point[] dog = find(adapter.getBoardChars(), "dog");
        // Holds the centre of dog's first cell as x, y, then the centre of its last cell.
        float[] xy = new float[4];
        for (int i = 0; i < 2; i++) {
            int[] at = new int[2];
            View cell = cell(view, i == 0 ? dog[0].x : dog[1].x, i == 0 ? dog[0].y : dog[1].y);
            cell.getLocationOnScreen(at);
            // Using the centre keeps the touch inside the cell whatever the grid's offset.
            xy[2 * i] = at[0] + cell.getWidth() / 2f;
            xy[2 * i + 1] = at[1] + cell.getHeight() / 2f;
        }
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // A tap on one cell is a try of its own; it produces the expected leading "fail".
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // The drag reaches dog's last cell with no ACTION_UP, so the match is expected to be
        // reported during the move.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, xy[2], xy[3], 0));
        assertEquals(Arrays.asList("fail", "dog"), found);
        assertEquals(1, adapter.getFoundWordsPosition().size());
        // The view is drawn into an offscreen bitmap before the background checks; the test relies
        // on that pass having applied the matched drawable.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertSame(matched, cell(view, dog[0].x, dog[0].y).getBackground());
        assertSame(matched, cell(view, dog[1].x, dog[1].y).getBackground());
    }

    @Test
    public void wordSearchMeasurePostsOneLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] posts = {0};
        WordSearchView view = new WordSearchView(activity) {
            // Counts delayed posts and still posts them, so the view behaves as usual.
            @Override public boolean postDelayed(Runnable action, long delay) { posts[0]++; return super.postDelayed(action, delay); }
        };
        view.setWordSearchAdapter(new DefaultWordSearchAdapter(Arrays.asList("cat"), 4, 4));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // A single measure with an exact width and an at-most height is expected to schedule
        // exactly one delayed action.
        assertEquals(1, posts[0]);
    }

    /**
     * The class is public and static so the fragment manager can rebuild it after recreation.
     * getYear is fixed at 1395, setYear ignores its value, and the FrameLayout with id 1 holds the
     * child YearFragment.
     */
    public static class YearHost extends Fragment implements DateInterface {
        public int getYear() { return 1395; }
        public void setYear(int year) { }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            View view = new FrameLayout(inflater.getContext());
            view.setId(1);
            return view;
        }
    }

    @Test
    public void yearListKeepsRangeWhenRecreated() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        YearHost host = new YearHost();
        // commitNow runs the transaction at once, so the host's view and child manager exist for
        // the next line.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        host.getChildFragmentManager().beginTransaction()
                .add(1, YearFragment.newInstance(host, 1390, 1400)).commitNow();
        // Recreation rebuilds the activity and restores both fragments from saved state, so the
        // year range must survive that.
        controller.recreate();
        View year = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(1).getView();
        // The years 1390 through 1400 inclusive make 11 items.
        assertEquals(11, ((RecyclerView) year.findViewById(R.id.recycler_view))
                .getAdapter().getItemCount());
    }

    private static List<View> letters(ViewGroup row) {
        List<View> out = new ArrayList<>();
        // A child that is a ViewGroup but not a FrameLayout is kept as null so that positions
        // still line up; every other child is kept.
        for (int i = 0; i < row.getChildCount(); i++)
            out.add(row.getChildAt(i) instanceof ViewGroup && !(row.getChildAt(i) instanceof android.widget.FrameLayout)
                    ? null : row.getChildAt(i));
        return out;
    }

    private static View gridLetter(ViewGroup table, String letter) {
        for (int r = 0; r < table.getChildCount(); r++)
            for (View b : letters((ViewGroup) table.getChildAt(r)))
                if (((TextView) ((ViewGroup) b).getChildAt(1)).getText().toString().equals(letter))
                    return b;
        return null;
    }

    @Test
    public void pickWordReportsResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PickWordView view = new PickWordView(activity);
        final StringBuilder events = new StringBuilder();
        view.setOnPickWordListener(new PickWordView.OnPickWordListener() {
            public void onAddLetter() { events.append('+'); }
            public void onRemoveLetter() { events.append('-'); }
            public void onMatchWord() { events.append("match "); }
            public void onTryFail() { events.append("fail "); }
        });
        // The final assertion treats 4 as columns and 2 as rows.
        assertTrue(view.initBoard("CAT", 4, 2));
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        idle(100);
        ViewGroup answer = (ViewGroup) view.getChildAt(0), table = (ViewGroup) view.getChildAt(1);
        for (String letter : new String[] {"T", "A", "C"})
            gridLetter(table, letter).performClick();
        // Gives the view 600 ms of simulated time after the failed try before the answer is
        // touched.
        idle(600);
        answer.getChildAt(0).performClick();
        // After the first answer slot is clicked, adding C and T must spell CAT, so only A in the
        // middle slot is left. The expected two removals before the two additions record that.
        for (String letter : new String[] {"C", "T"})
            gridLetter(table, letter).performClick();
        assertEquals("+++fail --++match ", events.toString());
        // The answer row and the grid rows all fit in the height the view measured for itself.
        assertTrue(table.getBottom() + " > " + view.getHeight(), table.getBottom() <= view.getHeight());
        // Tile width equals tile height: a 480 px wide view gives 120 px columns, so the two rows
        // make a 240 px table.
        assertEquals(view.getWidth() / 4, table.getHeight() / 2);
    }
}
