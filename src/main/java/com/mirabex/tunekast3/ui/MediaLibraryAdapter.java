package com.mirabex.tunekast3.ui;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MediaActivity;
import com.mirabex.tunekast3.models.MediaModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

/**
 * Grid of media thumbnails. Binding the last item requests the next page, and taps open the item
 * as the main image or video.
 */
public class MediaLibraryAdapter extends RecyclerView.Adapter<MediaLibraryAdapter.ViewHolder> {

    private ArrayList<MediaModel> localDataSet;
    private MediaActivity mediaActivity;

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final ImageView overlayView;

        public ViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.imageview);
            overlayView = (ImageView) view.findViewById(R.id.imageoverlay);
        }

        public ImageView getImageView() {
            return imageView;
        }
        public ImageView getOverlayView() {
            return overlayView;
        }
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param dataSet list of media items to populate views to be used
     * by RecyclerView.
     */
    public MediaLibraryAdapter(ArrayList dataSet, MediaActivity activity) {
        localDataSet = dataSet;
        mediaActivity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.grid_item, viewGroup, false);

        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Reaching the last position while binding triggers the next page load, if the activity
        // reports one exists.
        if(position == getItemCount()-1){
            if(mediaActivity.nextUrisExist()) {
                mediaActivity.getNextUris();
            }
        }

        Uri uri = localDataSet.get(position).getUri();
        // Items with no URI or path get no listener and no image load.
        if(uri == null || uri.getPath() == null) {
            return;
        }

        // Images are opened by tapping the image itself. Other media show an overlay, and the tap
        // goes on the overlay.
        if(localDataSet.get(position).getMediaType() == MediaActivity.MEDIA_TYPE_IMAGE) {
            viewHolder.getOverlayView().setVisibility(View.GONE);
            viewHolder.getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when binding, so the tap opens the item that was at
                    // that position then.
                    mediaActivity.changeMainImage(localDataSet.get(position).getUri());
                }
            });
        }
        else {
            viewHolder.getOverlayView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaActivity.changeVideoView(localDataSet.get(position).getUri());
                }
            });

            viewHolder.getOverlayView().setVisibility(View.VISIBLE);
        }


        // Glide first loads a thumbnail at a third of the size, shows the loading drawable until
        // then, and caches both the source and transformed results on disk.
        Glide.with(viewHolder.imageView)
                .load(localDataSet.get(position).getUri())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .thumbnail(0.33f)
                .centerCrop()
                .placeholder(R.drawable.loading)
                .into(viewHolder.imageView);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return localDataSet.size();
    }
}
