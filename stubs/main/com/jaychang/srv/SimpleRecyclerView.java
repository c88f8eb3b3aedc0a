/*
 * Stand-in for SimpleRecyclerView (com.jaychang.srv), which no registry serves: an androidx
 * RecyclerView whose rows are SimpleCells; a tap on a row hands its item to the cell's listener.
 */
package com.jaychang.srv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SimpleRecyclerView extends RecyclerView {

    private final List<SimpleCell> cells = new ArrayList<>();

    public SimpleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new CellAdapter());
    }

    public void addCell(SimpleCell cell) {
        cells.add(cell);
        getAdapter().notifyItemInserted(cells.size() - 1);
    }

    public void removeAllCells() {
        cells.clear();
        getAdapter().notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private class CellAdapter extends Adapter<SimpleViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @NonNull
        @Override
        public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
            SimpleCell cell = cells.get(position);
            View cellView = LayoutInflater.from(parent.getContext()).inflate(cell.getLayoutRes(), parent, false);
            return cell.onCreateViewHolder(parent, cellView);
        }

        @Override
        public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
            SimpleCell cell = cells.get(position);
            cell.onBindViewHolder(holder, position, holder.itemView.getContext(), null);
            holder.itemView.setOnClickListener(v -> {
                if (cell.getOnCellClickListener() != null) {
                    cell.getOnCellClickListener().onCellClicked(cell.getItem());
                }
            });
        }

        @Override
        public int getItemCount() {
            return cells.size();
        }
    }
}
