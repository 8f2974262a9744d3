/*
 * Feeds a bottom bar of menu buttons to a RecyclerView and splits the parent's measured width
 * evenly among the items. Binding a button attaches a click handler that broadcasts the item's
 * navigation data inside the app through LocalBroadcastManager. Binding also starts a thread that
 * loads the item's enabled image via SimpleTrimDrawable and posts it back to the button's
 * ImageView.
 */
package com.mirabex.tunekast3.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.optimization.SimpleTrimDrawable;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;

public class BottomButtosAdapter extends RecyclerView.Adapter<BottomButtosAdapter.BottomButtonsViewHolder> {

    public static class BottomButtonsViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public BottomButtonsViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.bottom_bar_image_view);
        }

    }

    /**
     * May be null; getItemCount then reports zero.
     */
    private ArrayList<MenuItem> items;
    private ImageLoader imageLoader;
    private ImageDecoder imageDecoder;
    public BottomButtosAdapter(ArrayList<MenuItem> items, ImageLoader imageLoader, ImageDecoder imageDecoder) {
        super();
        this.items = items;
        this.imageLoader = imageLoader;
        this.imageDecoder = imageDecoder;
    }

    @Override
    public BottomButtonsViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_bar_button, parent, false);
        // Guards the width division below against a zero item count.
        if(getItemCount() == 0) {
            return null;
        }
        // Integer division: a 1080 px wide parent with 4 items gives 270 px per button, and any
        // remainder pixels stay unused.
        int width = parent.getMeasuredWidth()/getItemCount();
        view.setLayoutParams(new LinearLayout.LayoutParams(width, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new BottomButtonsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BottomButtonsViewHolder holder, int position) {
        // The click listener and loader below capture this item and holder, and each rebind
        // replaces the click listener with a new one.
        MenuItem item = this.items.get(position);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No component or class is set; only receivers registered for this action through
                // LocalBroadcastManager get it.
                Intent nextScreenIntent = new Intent();
                nextScreenIntent.setAction("com.mirabex.WKIMFM.menuItemClicked");
                nextScreenIntent.putExtra("com.mirabex.WKIMFM.menuItemExtras", item.getName());
                nextScreenIntent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
                nextScreenIntent.putExtra("nxt_scrn_title", item.getNextScreenTitle());
                nextScreenIntent.putExtra("src_url", item.getSrcUrl());
                nextScreenIntent.putExtra("view_type", item.getViewType());
                // The app-reference and analytics extras are added only when present, so receivers
                // must treat them as optional.
                if(item.getAppRefName() != null) {
                    nextScreenIntent.putExtra("com.mirabex.WKIMFM.EXTRA_APP_REF_NAME", item.getAppRefName());
                }
                if(item.getEventName().supported()) {
                    nextScreenIntent.putExtra("com.mirabex.WKIMFM.EXTRA_ANALYTIC_EVENT", item.getEventName().getAnalyticsEventName());
                }
                LocalBroadcastManager.getInstance(holder.imageView.getContext()).sendBroadcast(nextScreenIntent);
            }
        });
        // The image loads on a separate thread, and the view is touched only afterwards through
        // post, which runs the update on the view's UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = SimpleTrimDrawable.loadSimpleTrimDrawable(holder.imageView.getContext(), item.getEnableUrl(),
                        item.getName()+"_enabled", item.getEnableMd5(),
                        imageLoader, imageDecoder);
                // A null drawable leaves whatever image the view already shows.
                if(drawable != null) {
                    holder.imageView.post(new RunnableWithParams<Drawable>(drawable) {
                        @Override
                        public void run() {
                            holder.imageView.setImageDrawable(drawable);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        if(this.items == null) {
            return 0;
        }
        return this.items.size();
    }
}
