/*
 * RecyclerView adapter that shows a list of strings, one TextView per row, and reports taps by
 * position to a single listener. The list is held by reference, so the caller's later changes
 * appear after a notify call.
 */
package com.cyvivik.zbox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvivik.zbox2.R;

import java.util.List;

public class RadioListDialogAdapter extends RecyclerView.Adapter<RadioListDialogAdapter.TextItemViewHolder> {

    private List<String> items;
    private Context context;
    private OnItemClickListener listener;

    public RadioListDialogAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TextItemViewHolder holder, final int position) {
        holder.textView.setText(items.get(position));
        // The listener must be set before any row is tapped, because the click calls it directly.
        // The position reported is the one captured when the row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public TextItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing attachToRoot false lets RecyclerView attach the row while the parent's layout
        // params still apply.
        return new TextItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text, viewGroup, false));
    }

    class TextItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        TextItemViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.tv_text);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
