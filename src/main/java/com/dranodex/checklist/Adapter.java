package com.dranodex.checklist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.wearable.view.WearableListView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Feeds the list by reference, so changes made to the same list object show on the next bind. A
 * new list object needs a new adapter.
 */
public class Adapter extends WearableListView.Adapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<Item> mDataset;

    // Provide a suitable constructor (depends on the kind of dataset)
    public Adapter(Context context, ArrayList<Item> dataset) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDataset = dataset;
    }

    // Provide a reference to the type of views you're using
    public static class ItemViewHolder extends WearableListView.ViewHolder {
        private TextView appnameTextView;
        private TextView nameTextView;
        private TextView timeTextView;
        private TextView subjectTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            subjectTextView = itemView.findViewById(R.id.subject);
        }
    }

    // Inflate the layout
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(mInflater.inflate(R.layout.list_item_dark, null));
    }

    // Replace the contents of the view with relevant data
    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        TextView name = itemHolder.subjectTextView;

        // Make the text smaller for long names
        String itemName = mDataset.get(position).name;
        // Names longer than 35 characters get 18sp and up to 3 lines. A 40-character name takes
        // the smaller size; a 35-character one keeps 20sp and 2 lines.
        if (itemName.length() > 35) {
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            name.setMaxLines(3);
        } else {
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            name.setMaxLines(2);
        }

        name.setText(itemName);

        // Set strikethrough for completed item
        if (mDataset.get(position).getState() == 0) {
            // OR-ing keeps the other paint flags on the recycled view and only adds the
            // strikethrough.
            name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Hide all completed items
            if (!WearApp.showAll) {
                // Hack so that the item still catches the click event but isn't displayed
                name.setHeight(1);
            }
        } else {
            name.setPaintFlags(name.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)); // remove strikethrough
        }

        name.setShadowLayer(1, 1, 1, Color.GRAY);
        // onClick in MainWearActivity reads this tag back as the item's index in WearApp.items.
        holder.itemView.setTag(position);
    }

    // Return the size of your dataset
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
