/*
 * Lists image URIs in a RecyclerView behind two fixed command buttons and hands the chosen item
 * back to a listener. Positions 0 and 1 are buttons, and every later position p maps to mImageList
 * index p - 2, which getItemViewType and getItemCount both encode through NUMBER_OF_FIXED_BUTTONS.
 * Glide loads each image view's picture, while a full bitmap is decoded and rotated per EXIF only
 * when an image is tapped, long-pressed or picked by getRandomImage. The list can be replaced,
 * appended to or pruned of missing files, and one rotation angle is applied to each view on bind.
 */
package com.dallaro.art.bonsaikam.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.dallaro.art.bonsaikam.R;
import com.dallaro.art.bonsaikam.other.ExifUtil;
import com.dallaro.art.bonsaikam.views.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

@SuppressLint("SetTextI18n")
public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The bitmap is null for the two buttons and for an image whose stream could not be read.
     */
    public interface ListItemSelectedListener {
        void onListItemSelected(int position, Bitmap loadedBitmap);
        void onListItemHeld(int position, Bitmap loadedBitmap);
    }

    /**
     * Ordinals serve as RecyclerView view types: BUTTON is 0 and IMAGE is 1.
     */
    private enum HOLDER_TYPE {
        BUTTON,
        IMAGE
    }

    /**
     * Buttons ahead of the images; image positions are offset by this amount.
     */
    private static final int NUMBER_OF_FIXED_BUTTONS = 2;
    /**
     * Held by reference, so after setImageList with a non-null list the adapter shares the
     * caller's list object.
     */
    private ArrayList<Uri> mImageList;
    /**
     * Used for the content resolver, path lookup and Glide.
     */
    private Context mContext;
    private ListItemSelectedListener mItemSelectedListener;
    private float mRotation;

    public ImageListAdapter(Context context, ListItemSelectedListener itemSelectedListener) {
        super();
        mContext = context;
        mItemSelectedListener = itemSelectedListener;
        mImageList = new ArrayList<>();
    }

    /**
     * Null empties the current list in place, which also empties a list a caller passed earlier;
     * otherwise the given list replaces it without copying.
     */
    public void setImageList(ArrayList<Uri> fileList) {
        if (fileList == null) {
            mImageList.clear();
        } else {
            mImageList = fileList;
        }
        notifyDataSetChanged();
    }

    // append method
    public void appendImageList(Uri uri) {
        // With n images before the call, the new one lands at adapter position n + 2.
        mImageList.add(uri);
        notifyDataSetChanged();
    }

    public void verifyImageList() {
        // Iterator.remove lets entries be dropped while walking the list without a
        // ConcurrentModificationException.
        Iterator<Uri> uriIterator = mImageList.iterator();
        while (uriIterator.hasNext()) {
            Uri uri = uriIterator.next();
            // Keeps only URIs whose resolved file path exists on disk.
            if (!new File(ExifUtil.getPathFromUri(mContext, uri)).exists())
                uriIterator.remove();
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than BUTTON's ordinal gets an image holder.
        if (viewType == HOLDER_TYPE.BUTTON.ordinal()) {
            Button contactView = (Button) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_button, parent, false);
            return new ButtonViewHolder(contactView);
        } else {
            TouchImageView contactView = (TouchImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.drawer_imageview, parent, false);
            return new ImageViewHolder(contactView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, final int position) {
        if (rawHolder.getItemViewType() == HOLDER_TYPE.BUTTON.ordinal()) {
            ButtonViewHolder holder = (ButtonViewHolder) rawHolder;
            // Listeners are set on each bind and capture the bind-time position; both buttons
            // report a null bitmap.
            if (position == 0) {
                holder.mButton.setText("new base");
                holder.mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mItemSelectedListener != null) {
                            mItemSelectedListener.onListItemSelected(position, null);
                        }
                    }
                });
                holder.mButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (mItemSelectedListener != null) {
                            mItemSelectedListener.onListItemHeld(position, null);
                        }
                        return true;
                    }
                });
            } else if (position == 1) {
                holder.mButton.setText("add list");
                holder.mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mItemSelectedListener != null) {
                            mItemSelectedListener.onListItemSelected(position, null);
                        }
                    }
                });
                holder.mButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (mItemSelectedListener != null) {
                            mItemSelectedListener.onListItemHeld(position, null);
                        }
                        return true;
                    }
                });
            }
            holder.mButton.setRotation(mRotation);
        } else {
            // Example: position 5 reads mImageList.get(3).
            final Uri uriToLoad = mImageList.get(position - NUMBER_OF_FIXED_BUTTONS);
            ImageViewHolder holder = (ImageViewHolder) rawHolder;

            // Listeners are replaced on every bind, capturing this item's URI and position so a
            // recycled view reports its current item.
            holder.mImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                    // respond to single touch only
                    Bitmap loadedBmp = null;
                    try (InputStream inputStream = mContext.getContentResolver().openInputStream(uriToLoad)) {
                        // The full image is decoded at tap time and then rotated per its EXIF
                        // data. On an IOException the listener still runs, with a null
                        // bitmap.
                        loadedBmp = BitmapFactory.decodeStream(inputStream);
                        loadedBmp = ExifUtil.rotateBitmap(ExifUtil.getPathFromUri(
                                mContext, uriToLoad), loadedBmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onListItemSelected(position, loadedBmp);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent motionEvent) {
                    // Double taps never notify the listener; only the single-tap and long-press
                    // callbacks do.
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                    return true;
                }
            });

            // Same decode and EXIF rotation as a single tap, but reported through onListItemHeld;
            // the bitmap stays null if opening or reading the stream throws.
            holder.mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Bitmap loadedBmp = null;
                    try (InputStream inputStream = mContext.getContentResolver().openInputStream(uriToLoad)) {
                        loadedBmp = BitmapFactory.decodeStream(inputStream);
                        loadedBmp = ExifUtil.rotateBitmap(ExifUtil.getPathFromUri(
                                mContext, uriToLoad), loadedBmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mItemSelectedListener != null) {
                        mItemSelectedListener.onListItemHeld(position, loadedBmp);
                    }
                    return true;
                }
            });

            // Glide loads the view's picture from the URI; the full-size decode happens only in
            // the tap handlers.
            Glide.with(mContext).load(uriToLoad).into(holder.mImageView);
            holder.mImageView.setRotation(mRotation);
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still yields 2, so both buttons always show.
        return mImageList.size() + NUMBER_OF_FIXED_BUTTONS;  // 2 additional buttons, for Base and +List respectively
    }

    @Override
    public int getItemViewType(int position) {
        // Example: positions 0 and 1 return 0 (BUTTON), and position 2 onward returns 1 (IMAGE).
        if (position < NUMBER_OF_FIXED_BUTTONS) {
            return HOLDER_TYPE.BUTTON.ordinal();  // first two of the list
        } else {
            return HOLDER_TYPE.IMAGE.ordinal();
        }
    }

    /**
     * Picks one URI uniformly at random and decodes it with EXIF rotation, as a tap would.
     */
    public Bitmap getRandomImage() {
        // The emptiness check keeps nextInt from receiving 0, which Random rejects.
        if (!mImageList.isEmpty()) {
            Uri imgUri = mImageList.get(new Random().nextInt(mImageList.size()));
            try (InputStream inputStream = mContext.getContentResolver().openInputStream(imgUri)) {
                Bitmap fileBmp = BitmapFactory.decodeStream(inputStream);
                return ExifUtil.rotateBitmap(ExifUtil.getPathFromUri(mContext, imgUri), fileBmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the list is empty or opening or reading the chosen URI throws IOException.
        return null;
    }

    public void setRotation(float degrees) {
        mRotation = degrees;
        // Rebinds every item so buttons and images on screen take the new angle.
        notifyDataSetChanged();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    private class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button mButton;

        public ButtonViewHolder(Button button) {
            super(button);
            mButton = button;
        }
    }

    // Provide a reference to the views within ImageView layout
    private class ImageViewHolder extends RecyclerView.ViewHolder {
        TouchImageView mImageView;

        public ImageViewHolder(TouchImageView imageView) {
            super(imageView);
            mImageView = imageView;
        }
    }

}
