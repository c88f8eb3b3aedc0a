/*
 * Stand-in for SimpleRecyclerView's SimpleCell (com.jaychang.srv), which no registry serves:
 * one row of a SimpleRecyclerView, made from its item; only what the app calls.
 */
package com.jaychang.srv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class SimpleCell<T, VH extends SimpleViewHolder> {

    public interface OnCellClickListener<T> {
        void onCellClicked(T item);
    }

    private final T item;
    private OnCellClickListener<T> onCellClickListener;

    public SimpleCell(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public void setOnCellClickListener(OnCellClickListener<T> listener) {
        onCellClickListener = listener;
    }

    OnCellClickListener<T> getOnCellClickListener() {
        return onCellClickListener;
    }

    protected abstract int getLayoutRes();

    protected abstract VH onCreateViewHolder(ViewGroup parent, View cellView);

    protected abstract void onBindViewHolder(VH holder, int position, Context context, Object payload);
}
