/*
 * Backs a RecyclerView with an in-memory list and keeps mItemList and the adapter's change
 * notifications in step. Every insert, removal or reset edits the list first and then fires the
 * matching notification. Binding hands the element at each position to its holder through
 * setViewData. Subclasses supply onCreateViewHolder and can use createView to inflate item
 * layouts.
 */
package com.calnotix.callkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<VH extends ItemViewHolder<DATA>, DATA> extends RecyclerView.Adapter<VH> {
    /**
     * Created lazily from the first parent passed to createView and reused after that.
     */
    private LayoutInflater inflater;
    protected final ItemViewListener mListener;

    protected final List<DATA> mItemList = new ArrayList<>(50);

    public BaseAdapter(ItemViewListener listener) {
        this.mListener = listener;
    }

    /**
     * Inserts items one by one at consecutive positions so their order is kept. For example, index
     * 2 with three items fills positions 2, 3 and 4 and notifies the range (2, 3). Null or empty
     * input changes nothing and sends no notification, and an index outside 0..size makes List.add
     * throw.
     */
    protected void addToList(int index, List<DATA> items) {
        if (items != null) {
            final int count = items.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    mItemList.add(index + i, items.get(i));
                }
                notifyItemRangeInserted(index, count);
            }
        }
    }

    @SafeVarargs
    protected final void addToList(int index, DATA... items) {
        // Same contract as the List overload, for varargs callers.
        if (items != null && items.length > 0) {
            for (int i = 0, count = items.length; i < count; i++) {
                mItemList.add(index + i, items[i]);
            }
            notifyItemRangeInserted(index, items.length);
        }
    }

    @SafeVarargs
    public final void appendItem(DATA... items) {
        addToList(mItemList.size(), items);
    }

    public void appendList(List<DATA> items) {
        addToList(mItemList.size(), items);
    }

    public View createView(ViewGroup parent, int viewRes) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // attachToRoot is false because the RecyclerView attaches item views itself.
        return inflater.inflate(viewRes, parent, false);
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @SafeVarargs
    public final void insertItem(DATA... items) {
        addToList(0, items);
    }

    public void insertList(List<DATA> items) {
        addToList(0, items);
    }

    public DATA itemAt(int index) {
        return mItemList.get(index);
    }

    /**
     * Returns the backing list itself, so edits made through it do not fire any notification.
     */
    public List<DATA> itemList() {
        return mItemList;
    }

    /**
     * Returns null when the list is empty, so null is also returned when the last element is
     * itself null.
     */
    public DATA lastItem() {
        int N = mItemList.size();
        return N > 0 ? mItemList.get(N - 1) : null;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.setViewData(mItemList.get(position));
    }

    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Indexes outside the list are ignored instead of throwing.
     */
    public void removeItem(int index) {
        if (index >= 0 && index < mItemList.size()) {
            mItemList.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Removes only the first element equal to entity by equals(), and an absent entity is ignored.
     */
    public void removeItem(DATA entity) {
        int index = mItemList.indexOf(entity);
        if (index != -1) {
            mItemList.remove(index);
            notifyItemRemoved(index);
        }
    }

    public void resetList() {
        int N = mItemList.size();
        if (N > 0) {
            mItemList.clear();
            // Notifies with the old size so the view drops exactly the rows it had.
            notifyItemRangeRemoved(0, N);
        }
    }

    public void resetList(List<DATA> items) {
        // Clears and then inserts at 0, so a null or empty list leaves the adapter empty.
        resetList();
        insertList(items);
    }
}
