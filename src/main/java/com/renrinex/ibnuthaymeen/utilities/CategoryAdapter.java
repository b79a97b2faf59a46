/*
 * Binds a list of categories to RecyclerView rows that show each category's title, and keeps one
 * selected row. The selected row's label gets a gradient background and white text, and every
 * other row gets a rounded background and gray text. A tap on a row goes from the holder's click
 * listener into onItemClicked. That method passes the position to the registered listener, marks
 * the row selected and redraws the list. The selected index starts at -1, so no row is highlighted
 * until a tap or a call to setSelectedPosition.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.data.Category;
import com.renrinex.ibnuthaymeen.interfaces.OnItemClickListener;

import java.util.List;

public class CategoryAdapter extends AbstractRecyclerViewAdapter {
    private Context context;
    private int resource;
    private List<Category> categories;
    /**
     * -1 matches no adapter position, so it means no row is selected.
     */
    private int mSelectedPosition = -1;
    private OnItemClickListener onItemClickListener;

    public CategoryAdapter(Context context, List<Category> categories, int resource) {
        // A null list is reported to the superclass as zero items, although categories itself is
        // still stored as null.
        super(categories == null ? 0 : categories.size());
        this.context = context;
        this.resource = resource;
        this.categories = categories;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;

        myViewHolder.categoryName.setText(categories.get(position).getTitle());
        // Every bind sets the highlight one way or the other, so a recycled view never keeps the
        // look of the row it showed before.
        myViewHolder.setSelected(position == mSelectedPosition);
    }

    @Override
    public void onItemClicked(View view, int position) {
        // When no listener is set, a tap neither notifies anyone nor moves the selection.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
            // The listener is told first, and the highlight moves after it.
            setSelectedPosition(position);
        }
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        // notifyDataSetChanged rebinds every row, so the row that was selected before loses its
        // highlight in the same pass.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setOnItemClickListenr(OnItemClickListener onItemClickListenr) {
        this.onItemClickListener = onItemClickListenr;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryName;

        public MyViewHolder(View view) {
            super(view);
            categoryName =  view.findViewById(R.id.category_name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at tap time, so the position follows the row even
                    // after items shift.
                    onItemClicked(view, getAdapterPosition());
                }
            });
        }

        /**
         * The background and the text color change together, with the color resolved through
         * ContextCompat from the adapter's context.
         */
        public void setSelected(boolean selected) {
            categoryName.setBackgroundResource(selected ? R.drawable.button_gradient : R.drawable.category_rounded_bg);
            categoryName.setTextColor(ContextCompat.getColor(context, selected ? R.color.white : R.color.gray));
        }
    }
}
