/*
 * Tests paging in DynamicListAdapter over a PageListLoader, and DropDownAdapter showing another
 * adapter's drop-down rows. Loader serves slices of a fixed list, records every offset it is asked
 * for and can fail chosen calls. Adapter records listener events as strings. Its next method
 * starts one page load and pumps the main looper until an expected final event appears. The
 * expected offset and event lists encode how paging advances, stops on an empty page and retries a
 * failed one.
 */
package com.fendenia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.fendenia.content.PageListLoader;
import com.fendenia.content.ServiceResultList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * A null item list marks failure; code 500 and message "down" are fixed, so a reported failure
     * reads "fail500down".
     */
    static class Result implements ServiceResultList<Integer, String> {
        final List<String> items;
        Result(List<String> items) { this.items = items; }
        public boolean isFailed() { return items == null; }
        public Integer getResponseCode() { return 500; }
        public String getErrorMessage() { return "down"; }
        public List<String> getResult() { return items; }
    }

    /** Serves items page by page; a null in failures[call] lets the call succeed, anything else fails it. */
    static class Loader extends PageListLoader<ServiceResultList<Integer, String>> {
        final List<String> all;
        final List<Integer> offsets = new ArrayList<>();
        final boolean[] failures;
        Loader(Context context, List<String> all, boolean... failures) { super(context); this.all = all; this.failures = failures; }
        @Override protected ServiceResultList<Integer, String> loadPage(int offset, int pageSize) {
            // The call index is taken before recording the offset, so failures[0] governs the
            // first call whatever its offset, and retries appear as repeated offsets.
            int call = offsets.size();
            offsets.add(offset);
            if (call < failures.length && failures[call])
                return new Result(null);
            // Both bounds are clamped to the list size, so with 5 items an offset of 5 yields an
            // empty page instead of throwing.
            return new Result(all.subList(Math.min(offset, all.size()), Math.min(offset + pageSize, all.size())));
        }
    }

    static class Adapter extends DynamicListAdapter<Integer, String> {
        final List<String> events = new ArrayList<>();
        Adapter(Loader loader) {
            super(loader);
            registerLoadListener(new OnListLoadListener<Integer, String>() {
                public void onLoadComplete(List<String> data) { events.add("done" + data.size()); }
                public void onLoadFail(Integer code, String message) { events.add("fail" + code + message); }
                public void onLoadStart() { events.add("start"); }
            });
        }
        /**
         * Rows are never rendered in these tests, so no view is built.
         */
        public View getView(int position, View convertView, ViewGroup parent) { return null; }

        void next(String last) throws InterruptedException {
            loadNextPage(false);
            // Completion can arrive after loadNextPage returns, so the loop polls the last
            // recorded event. Each pass idles the main looper so posted callbacks run, and it
            // fails with the event list after 10 seconds.
            for (long end = System.currentTimeMillis() + 10000; !last.equals(events.get(events.size() - 1)); Thread.sleep(5)) {
                assertTrue(events.toString(), System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void pagesLoadUntilEmpty() throws Exception {
        Loader loader = new Loader(RuntimeEnvironment.getApplication(), Arrays.asList("a", "b", "c", "d", "e"));
        // With a page size of 2 over 5 items, the pages give 2, 2, 1 and then 0 items; the empty
        // page ends paging.
        loader.setPageSize(2);
        Adapter adapter = new Adapter(loader);
        adapter.next("done2");
        adapter.next("done2");
        adapter.next("done1");
        adapter.next("done0");
        // A load asked for after the empty page adds no offset and no "start" event.
        adapter.loadNextPage(false);
        // The offset advances by the number of items received: after the one-item page at 4 the
        // next offset is 5, not 4 + 2 = 6.
        assertEquals(Arrays.asList(0, 2, 4, 5), loader.offsets);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), adapter.getItems());
        assertEquals("[start, done2, start, done2, start, done1, start, done0]", adapter.events.toString());
    }

    @Test
    public void failedPageRetriedOnceThenReported() throws Exception {
        // The failures pattern is true, false, true, true. Call 0 fails and call 1 brings all 3
        // items, giving start, start, done3: one silent retry. Calls 2 and 3 both fail, so the
        // failure is reported after its retry.
        Loader loader = new Loader(RuntimeEnvironment.getApplication(), Arrays.asList("a", "b", "c"), true, false, true, true);
        Adapter adapter = new Adapter(loader);
        adapter.next("done3");
        adapter.next("fail500down");
        assertEquals("[start, start, done3, start, start, fail500down]", adapter.events.toString());
        // The failed page adds nothing, so the 3 items from the first page remain.
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void dropDownRowsShown() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayAdapter<String> spinner = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, Arrays.asList("x", "y"));
        // The spinner row layout is a plain TextView and the drop-down layout is a
        // CheckedTextView, so the row type shows which view DropDownAdapter returns.
        spinner.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        DropDownAdapter adapter = new DropDownAdapter(spinner);
        View row = adapter.getView(1, null, new ListView(context));
        assertTrue(row instanceof CheckedTextView);
        assertEquals("y", ((CheckedTextView) row).getText().toString());
        // The count comes from the wrapped adapter's two items.
        assertEquals(2, adapter.getCount());
    }
}
