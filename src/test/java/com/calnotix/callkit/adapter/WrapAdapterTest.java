/*
 * Drives WrapAdapter around a minimal BaseAdapter of strings without a RecyclerView. Rows are
 * built by calling onCreateViewHolder and onBindViewHolder directly, and each click records the id
 * of the view that was reported. The tests pin down the wrapper's row types (0 for the footer, 1
 * for the empty row, inner types shifted by 2), its load-more states, and which clicks and detach
 * calls reach the inner adapter.
 */
package com.calnotix.callkit.adapter;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.calnotix.callkit.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WrapAdapterTest {
    /**
     * Reports the fixed type 5 for every row so the wrapper's shift can be seen, and keeps the
     * last holder detached so forwarding can be checked.
     */
    static class Inner extends BaseAdapter<ItemViewHolder<String>, String> {
        ItemViewHolder<String> detached;

        Inner(ItemViewListener listener) {
            super(listener);
        }

        @Override
        public int getItemViewType(int position) {
            return 5;
        }

        @Override
        public ItemViewHolder<String> onCreateViewHolder(ViewGroup parent, int viewType) {
            // Checks that the wrapper hands back the inner type, with its shift of 2 undone.
            assertEquals(5, viewType);
            return new ItemViewHolder<>(new TextView(parent.getContext()), mListener);
        }

        @Override
        public void onViewDetachedFromWindow(ItemViewHolder<String> holder) {
            detached = holder;
        }
    }

    private final ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Only the view id of each click is kept, which is enough to tell empty_view from footer_view.
     */
    private final Inner inner = new Inner((view, position, viewId, data) -> clicks.add(viewId));
    private final WrapAdapter wrap = new WrapAdapter(inner);

    /**
     * Builds a row the way RecyclerView would: take the type at the position, create a holder for
     * that type, then bind it.
     */
    private RecyclerView.ViewHolder row(int position) {
        RecyclerView.ViewHolder holder = wrap.onCreateViewHolder(parent, wrap.getItemViewType(position));
        wrap.onBindViewHolder(holder, position);
        return holder;
    }

    private String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** Empty row (type 1) with its info or the load error; a click reports empty_view. */
    @Test
    public void emptyRow() {
        // With no items and no error the wrapper has no rows at all; an error alone yields the
        // single empty row.
        assertEquals(0, wrap.getItemCount());
        wrap.setLoadError(true);
        assertEquals(1, wrap.getItemCount());
        assertEquals(1, wrap.getItemViewType(0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.callkit_wrap_load_error),
                text(row(0), R.id.wrap_empty_text));
        wrap.setLoadError(false);
        // After the error is cleared, the empty row shows the empty info instead of the error
        // text.
        wrap.setEmptyInfo("nothing", R.drawable.callkit_empty);
        RecyclerView.ViewHolder empty = row(0);
        assertEquals("nothing", text(empty, R.id.wrap_empty_text));
        empty.itemView.performClick();
        assertEquals(R.id.empty_view, (int) clicks.get(0));
        // An empty list reports that it cannot load more.
        assertFalse(wrap.canLoadMore());
    }

    /** Inner rows shifted past types 0/1, footer (type 0) states, clicks only on error, notifications passed on. */
    @Test
    public void rowsAndFooter() {
        int[] changes = new int[1];
        wrap.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Appending two items notifies the wrapper's observers exactly once.
        inner.appendItem("a", "b");
        assertEquals(1, changes[0]);
        // Two items plus the footer make 3 rows; the inner type 5 is reported as 7, and position 2
        // is the footer.
        assertEquals(3, wrap.getItemCount());
        assertEquals(7, wrap.getItemViewType(1));
        assertEquals(0, wrap.getItemViewType(2));
        RecyclerView.ViewHolder item = row(1);
        // Wrapper position 1 binds inner item 1, "b", so items have no header offset.
        assertEquals("b", ((ItemViewHolder<?>) item).data);
        wrap.onViewDetachedFromWindow(item);
        assertSame(item, inner.detached);

        assertTrue(wrap.canLoadMore());
        RecyclerView.ViewHolder footer = row(2);
        // Detaching the footer must not reach the inner adapter, which still holds the item
        // detached before.
        wrap.onViewDetachedFromWindow(footer);
        assertSame(item, inner.detached);
        assertEquals(View.VISIBLE, footer.itemView.findViewById(R.id.wrap_footer_progress).getVisibility());
        // While the footer shows progress, a click on it reports nothing.
        footer.itemView.performClick();
        assertTrue(clicks.isEmpty());

        wrap.setLoadError(true);
        assertFalse(wrap.canLoadMore());
        // The footer is rebound to show the new state; the holder does not update itself.
        wrap.onBindViewHolder(footer, 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.callkit_wrap_load_error),
                text(footer, R.id.wrap_footer_text));
        footer.itemView.performClick();
        assertEquals(R.id.footer_view, (int) clicks.get(0));

        // reset clears the error and allows loading again; setNoMoreData then stops loading, hides
        // the progress view and shows the no-more-data text.
        wrap.reset();
        assertTrue(wrap.canLoadMore());
        wrap.setNoMoreData();
        assertFalse(wrap.canLoadMore());
        wrap.onBindViewHolder(footer, 2);
        assertEquals(View.GONE, footer.itemView.findViewById(R.id.wrap_footer_progress).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_more_data),
                text(footer, R.id.wrap_footer_text));
    }
}
