/*
 * Shows document images in a RecyclerView, each cell holding an image and a remove button. Both
 * use one click listener supplied by the caller. The image is tagged with its adapter position and
 * the remove button with the DocumentImage itself. setReadOnly hides the remove buttons from the
 * next bind on.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Models.DocumentImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talsatix.crs.R;

import java.util.List;

public class DocumentImageAdapter extends RecyclerView.Adapter<DocumentImageAdapter.ViewHolder> {

    private Context mContext;
    private List<DocumentImage> items;
    private View.OnClickListener mClickListener;
    private boolean isReadOnly;

    public DocumentImageAdapter(Context mContext,
                                View.OnClickListener clickListener, List<DocumentImage> list) {
        this.mContext = mContext;
        // The caller's list is held by reference, so changes the caller makes to it show up after
        // a notify call.
        items = list;
        this.mClickListener = clickListener;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout's own root layout parameters are not applied to
        // the cell.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_image_item, null);
        return new DocumentImageAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        DocumentImage item = items.get(position);
        // Listeners and tags are reset on every bind, since recycled holders would otherwise keep
        // the tags of an earlier position.
        holder.mImageView.setOnClickListener(mClickListener);
        holder.mImageView.setTag(position);
        holder.mRemove.setOnClickListener(mClickListener);
        holder.mRemove.setTag(item);
        // Prefers getUrl when it is non-empty and falls back to getImageURL otherwise.
        if (item.getUrl() != null && item.getUrl().length() > 0) {
            ImageLoader.getInstance().displayImage(item.getUrl(), holder.mImageView);
        } else {
            ImageLoader.getInstance().displayImage(item.getImageURL(), holder.mImageView);
        }

        if (isReadOnly) {
            // INVISIBLE rather than GONE keeps the button's space, so cells keep the same layout
            // in read-only mode.
            holder.mRemove.setVisibility(View.INVISIBLE);
        } else {
            holder.mRemove.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public ImageView mRemove;


        public ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image);
            mRemove = itemView.findViewById(R.id.remove);
        }
    }
}
