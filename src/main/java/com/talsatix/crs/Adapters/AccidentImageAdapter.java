/*
 * Binds a list of AccidentImage records to grid cells, and loads each record's URL into the cell's
 * image view through the shared ImageLoader. Taps are passed to the one OnItemClickListener given
 * to setOnItemClickListener, and they are dropped until a listener is set. The count and every
 * bind read the caller's list, so the caller changes that list and then calls a notify method.
 */
package com.talsatix.crs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.mcc.Models.AccidentImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talsatix.crs.R;

import java.util.List;

/**
 * Grid of accident or police report images. A tap on an image reports the view, whose tag is its
 * position; a tap on its remove button reports the position.
 */
public class AccidentImageAdapter extends RecyclerView.Adapter<AccidentImageAdapter.ViewHolder> {

    private Context mContext;
    private List<AccidentImage> items;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(View view);

        void onRemoveClick(int position);
    }

    public AccidentImageAdapter(Context mContext, Fragment fragment, List<AccidentImage> list) {
        this.mContext = mContext;
        // The caller's list is kept by reference. Its changes appear after a notify call.
        items = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.grid_image_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The tag carries the bound position, so the single onItemClick(View) can tell which cell
        // was tapped. Each bind replaces the tag and both listeners on a reused holder.
        holder.mImageView.setTag(position);
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onItemClick(view);
            }
        });
        holder.mRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured at bind time: a cell bound at position 2 reports 2
                // until it is bound again.
                if (mListener != null) mListener.onRemoveClick(position);
            }
        });
        ImageLoader.getInstance().displayImage(items.get(position).getUrl(), holder.mImageView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Looks up the two image views once for each inflated cell, so binding does not search the
     * view tree again.
     */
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
