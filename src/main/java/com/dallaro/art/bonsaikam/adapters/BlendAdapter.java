/*
 * Shows one button per blend-mode name in a RecyclerView and reports taps and long presses to a
 * listener by adapter position. Labels are read once in the constructor, the item count comes from
 * the enum itself, and a shared angle set through setRotation is applied to every button on each
 * bind.
 */
package com.dallaro.art.bonsaikam.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dallaro.art.bonsaikam.R;
import com.dallaro.art.bonsaikam.calculators.BashCalculator;
import com.dallaro.art.bonsaikam.other.MyUtils;

public class BlendAdapter extends RecyclerView.Adapter<BlendAdapter.ViewHolder> {

    // define interface for BlendItemSelectedListener
    public interface BlendItemSelectedListener {
        void onBlendItemSelected(int position);
        void onBlendItemHeld(int position);
    }

    /**
     * Indexed by adapter position; onBindViewHolder reads mBlends[position] for every position
     * below getItemCount(), so it must hold at least one entry per BlendMode constant.
     */
    private String[] mBlends;
    /**
     * May be null, in which case taps and long presses are ignored.
     */
    private BlendItemSelectedListener mItemSelectedListener;
    private float mRotation;

    public BlendAdapter(BlendItemSelectedListener itemSelectedListener) {
        super();
        mBlends = MyUtils.getEnumAsList(BashCalculator.BlendMode.class);
        mItemSelectedListener = itemSelectedListener;
    }

    @Override
    public BlendAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        Button contactView = (Button) inflater.inflate(R.layout.drawer_button, parent, false);

        // return a new ViewHolder
        return new BlendAdapter.ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(BlendAdapter.ViewHolder viewHolder, int position) {
        // Get blend item
        String blendItem = mBlends[position];

        // Set the whole item display
        viewHolder.mButton.setText(blendItem);
        viewHolder.mButton.setRotation(mRotation);
    }

    @Override
    public int getItemCount() {
        // Counted from the enum rather than from mBlends, so the two must agree in length.
        return BashCalculator.BlendMode.values().length;
    }

    public void setRotation(float degrees) {
        mRotation = degrees;
        // Rebinds every item so buttons already on screen take the new angle, not only ones bound
        // later.
        notifyDataSetChanged();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class ViewHolder extends RecyclerView.ViewHolder {
        Button mButton;

        ViewHolder(Button button) {
            super(button);

            mButton = button;
            // Listeners are attached once per holder and read getAdapterPosition() at tap time, so
            // a recycled holder reports the position it is currently bound to.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onBlendItemSelected(getAdapterPosition());
                    }
                }
            });

            mButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onBlendItemHeld(getAdapterPosition());
                    }
                    // Returning true consumes the long press so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

    }

}
