/*
 * Shows two fixed buttons in a RecyclerView, labelled by position, and reports taps and long
 * presses to a listener by adapter position. Labels are set in the payload-aware bind, which then
 * hands off to the plain bind that applies the shared angle set through setRotation.
 */
package com.dallaro.art.bonsaikam.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dallaro.art.bonsaikam.R;

import java.util.List;

public class EllipsesAdapter extends RecyclerView.Adapter<EllipsesAdapter.ViewHolder> {

    // define interface for EllipsesItemSelectedListener
    public interface EllipsesItemSelectedListener {
        void onEllipseItemSelected(int position);
        void onEllipseItemHeld(int position);
    }

    /**
     * Item count; only positions 0 and 1 exist, matching the two labels the bind sets.
     */
    private static final int NUMBER_OF_FIXED_BUTTONS = 2;
    private EllipsesItemSelectedListener mItemSelectedListener;
    private float mRotation;

    public EllipsesAdapter(EllipsesItemSelectedListener itemSelectedListener) {
        super();
        mItemSelectedListener = itemSelectedListener;
    }

    @Override
    public EllipsesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        Button contactView = (Button) inflater.inflate(R.layout.drawer_button, parent, false);

        // return a new ViewHolder
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Reached through the super call in the three-argument bind, so it runs after the label is
        // set.
        viewHolder.mButton.setRotation(mRotation);
    }

    public void setRotation(float degrees) {
        mRotation = degrees;
        // Rebinds both buttons so the new angle takes effect on screen.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position, List<Object> payloads) {
        // RecyclerView calls this overload for every bind; position 0 gets the first label and
        // position 1 the second.
        if (position == 0) {
            viewHolder.mButton.setText("  ?  ");
        } else if (position == 1) {
            viewHolder.mButton.setText("mask");
        }
        // The default implementation forwards to the two-argument onBindViewHolder; without this
        // call the rotation would not be applied.
        super.onBindViewHolder(viewHolder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return NUMBER_OF_FIXED_BUTTONS;
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class ViewHolder extends RecyclerView.ViewHolder {
        Button mButton;

        ViewHolder(Button button) {
            super(button);

            mButton = button;
            // Attached once per holder; getAdapterPosition() is read at tap time, and a null
            // listener makes taps do nothing.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onEllipseItemSelected(getAdapterPosition());
                    }
                }
            });

            mButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onEllipseItemHeld(getAdapterPosition());
                    }
                    // Consumes the long press so no click is delivered afterwards.
                    return true;
                }
            });
        }

    }

}
