/*
 * Shows one button per effect name in a RecyclerView and passes taps and long presses to a
 * listener as adapter positions. The names are captured when the adapter is built, the count is
 * taken from the Effect enum, and setRotation turns every button by the same angle on the next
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

public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.ViewHolder> {

    // define interface for EffectItemSelectedListener
    public interface EffectItemSelectedListener {
        void onEffectItemSelected(int position);
        void onEffectItemHeld(int position);
    }

    /**
     * Null is allowed; button presses then do nothing.
     */
    private EffectItemSelectedListener mItemSelectedListener;
    private float mRotation;
    /**
     * Looked up by position in onBindViewHolder, so it needs an entry for each Effect constant
     * that getItemCount() counts.
     */
    private String[] mEffects;


    public EffectAdapter(EffectItemSelectedListener itemSelectedListener) {
        super();
        mItemSelectedListener = itemSelectedListener;
        mEffects = MyUtils.getEnumAsList(BashCalculator.Effect.class);
    }

    @Override
    public EffectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        Button contactView = (Button) inflater.inflate(R.layout.drawer_button, parent, false);

        // return a new ViewHolder
        return new EffectAdapter.ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(EffectAdapter.ViewHolder viewHolder, int position) {
        // Get effect item
        String effectItem = mEffects[position];

        // Set the whole item display
        viewHolder.mButton.setText(effectItem);
        viewHolder.mButton.setRotation(mRotation);
    }

    @Override
    public int getItemCount() {
        // Not mEffects.length; if the label array were shorter, binding the last positions would
        // run past its end.
        return BashCalculator.Effect.values().length;
    }

    public void setRotation(float degrees) {
        mRotation = degrees;
        // Triggers a full rebind so the angle reaches buttons that are already visible.
        notifyDataSetChanged();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class ViewHolder extends RecyclerView.ViewHolder {
        Button mButton;

        ViewHolder(Button button) {
            super(button);

            mButton = button;
            // Set up once when the holder is created; the position is looked up on each tap, so it
            // stays correct after the holder is recycled.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onEffectItemSelected(getAdapterPosition());
                    }
                }
            });

            mButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onEffectItemHeld(getAdapterPosition());
                    }
                    // Consuming the long press keeps a normal click from following it.
                    return true;
                }
            });
        }
    }

}
