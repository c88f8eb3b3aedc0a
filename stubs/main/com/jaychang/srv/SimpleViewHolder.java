/*
 * Stand-in for SimpleRecyclerView's SimpleViewHolder (com.jaychang.srv), which no registry serves.
 */
package com.jaychang.srv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
