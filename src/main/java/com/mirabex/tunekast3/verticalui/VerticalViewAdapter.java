/*
 * Feeds BlockLine rows to a ListView, giving each distinct line shape its own view type so
 * recycled views are reused only for lines of the same shape. Data-change notifications are
 * batched: unless immediate updates are switched on, a notify only sets a flag, and a repeating
 * one-second timer posts one refresh to the handler when the flag is set. Every actual refresh
 * sets ad views in the list invisible before the base notify and visible again after it.
 * Out-of-range positions yield a placeholder line supplied by the caller, which isValidItem tells
 * apart from real lines.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalViewAdapter extends ArrayAdapter<BlockLine> {

    public static final int TAG_ITEM = 0;
    public static final int TAG_VIEW_BLOCK = 1;
    public static final int INVALID_LOCAL_ITEM_TYPE = -1;



    /**
     * View tag key holding the local view type id a view was built for; getView compares it with
     * the line's id to decide on reuse.
     */
    public static final int TAG_LOCAL_ID = R.id.block_local_id_tag;
    private HandlerWrapper handlerWrapper;
    /**
     * Set by deferred notifies and cleared by the timer task when it posts a refresh, so several
     * notifies within one tick give a single refresh.
     */
    private boolean needUpdate = false;
    private Timer updateTimer;
    /**
     * Maps each distinct line shape to a local view type id; ids start at 0, grow by one per new
     * shape, and are never reused or removed.
     */
    private HashMap<LineIdentifier, Integer> itemTypes;
    private int lastLocalType = 0;
    private VerticalViewFactory viewFactory;
    private BlockLine errorFakeBlockLine;
    private ListView listView;
    private boolean updateNow = false;

    /**
     * Reusable probe key for itemTypes lookups, overwritten on each lookup, which is why a copy is
     * stored whenever a new entry is added.
     */
    private LineIdentifier lineIdentifier = new LineIdentifier();

    public VerticalViewAdapter(MainActivity activity, int textViewResourceId, List<BlockLine> items, VerticalViewFactory viewFactory,
                               BlockLine errorFakeBlockLine, ListView listView) {
        super(activity, textViewResourceId, items);
        handlerWrapper = activity.getHandlerWrapper();

        this.viewFactory = viewFactory;
        this.itemTypes = new HashMap<>();
        this.errorFakeBlockLine = errorFakeBlockLine;

        this.listView = listView;
        updateViewTypesCount();
    }

    /**
     * With updateNow the refresh happens at once; otherwise the flag is set and the timer is
     * started if none is running, which also restarts it for calls made after pause.
     */
    @Override
    public void notifyDataSetChanged() {
        if(updateNow) {
            hideAdMarvelViewsRecursive(listView, View.INVISIBLE);
            super.notifyDataSetChanged();
            hideAdMarvelViewsRecursive(listView, View.VISIBLE);
        } else {
            needUpdate = true;
            if (updateTimer == null) {
                startUpdateTimer();
            }
        }
    }


    public void setNeedUpdateNow(boolean now) {
        this.updateNow = now;
    }

    public boolean getNeedUpdateNow() {
        return updateNow;
    }

    private void startUpdateTimer() {
        cancelUpdateTimer();
        updateTimer = new Timer();
        // First tick after one second, then one every second, on the timer's own thread; the
        // refresh itself is posted to the handler.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (needUpdate) {
                    needUpdate = false;
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            hideAdMarvelViewsRecursive(listView, View.INVISIBLE);
                            VerticalViewAdapter.super.notifyDataSetChanged();
                            hideAdMarvelViewsRecursive(listView, View.VISIBLE);
                        }
                    });
                }
            }
        }, 1000, 1000);
    }

    /**
     * Walks the view tree setting the visibility of AdMarvel and publisher ad views; children of
     * an ad view are not visited, and other plain views are left alone.
     */
    private void hideAdMarvelViewsRecursive(ViewGroup parentLayout, int visibility) {
        for (int i = 0; i < parentLayout.getChildCount(); i++)
        {
            View child = parentLayout.getChildAt(i);
            if (child instanceof AdMarvelView) {
                child.setVisibility(visibility);
            } else if (child instanceof PublisherAdView) {
                child.setVisibility(visibility);
            } else if (child instanceof ViewGroup) {
                hideAdMarvelViewsRecursive((ViewGroup) child, visibility);
            }
        }
    }

    private void cancelUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Restarts the timer and queues one refresh for its first tick, unless updateNow makes that
     * refresh immediate.
     */
    public void resume() {
        startUpdateTimer();
        notifyDataSetChanged();
    }

    public void pause() {
        cancelUpdateTimer();
    }

    /**
     * Gives each line its local view id from its content type, text visibility and elements count.
     * Example: lines with shapes (5,1,2), (5,1,2), (7,0,1) get ids 0, 0, 1 and getViewTypeCount
     * then returns 2. The elements count is cast to a byte, so counts that differ by 256 map to
     * the same key.
     */
    public synchronized void updateViewTypesCount() {
        for (int i = 0; i < getCount(); i++) {
            BlockLine blockLine = getItem(i);
            lineIdentifier.contentType = blockLine.getViewContentType();
            lineIdentifier.itemsCount = (byte) blockLine.getElementsInView();
            lineIdentifier.textVisibility = blockLine.getTextVisibility();
            Integer value = itemTypes.get(lineIdentifier);
            if (value == null) {
                value = lastLocalType;
                itemTypes.put(new LineIdentifier(lineIdentifier), value);
                lastLocalType++;
            }
            blockLine.setLocalViewId(value);
        }
    }

    /**
     * Ids handed out by updateViewTypesCount run from 0 to size minus 1, all below this count;
     * with no types yet it still reports 1.
     */
    public int getViewTypeCount() {
        if (itemTypes != null)
            return Math.max(1, itemTypes.size());
        return 1;
    }

    public int getItemViewType(int position) {
        return getItem(position).getLocalViewId();
    }

    /**
     * Any position outside 0 to count minus 1 returns the placeholder line instead of throwing.
     */
    @Override
    public BlockLine getItem(int position) {
        if((position >= getCount())||(position < 0)) {
            return errorFakeBlockLine;
        }
        return super.getItem(position);
    }

    /**
     * An out-of-range position is only logged; rendering goes on with the placeholder line from
     * getItem.
     */
    public View getView(int pos, View currentView, ViewGroup parent) {
        if (pos >= getCount()) {
            LogFactory.get().e(VerticalViewAdapter.class, "GetView Index is out of bound! Get view pos=" + pos + ", count=" + getCount());
        }


        boolean needCreateNewView = false;

        BlockLine line = getItem(pos);
        // A recycled view is reused only if its tag holds the same local id as the line; a missing
        // tag or a different id builds a new view from the line's block.
        if (currentView == null) {
            LogFactory.get().i(VerticalViewAdapter.class, "no view, need create");
            needCreateNewView = true;
        } else {
            Object objectTag = (Integer) currentView.getTag(TAG_LOCAL_ID);
            if ((objectTag == null) || !(objectTag instanceof Integer)) {
                LogFactory.get().i(VerticalViewAdapter.class, "Have view, but no local id, need create");
                needCreateNewView = true;
            } else {
                int viewItemType = (Integer) objectTag;
                int lineType = line.getLocalViewId();
                if (lineType != viewItemType) {
                    LogFactory.get().i(VerticalViewAdapter.class, "Have view and id, but not equals: view=" + viewItemType + ", line=" + lineType);
                    needCreateNewView = true;
                } else {
                    LogFactory.get().i(VerticalViewAdapter.class, "View and line are equals: view=" + viewItemType + ", line=" + lineType);
                }
            }
        }

        VerticalItemView view = null;
        if (needCreateNewView) {
            view = line.getBlock().getView(viewFactory, line);
            disableDrawingCaches(view);
            LogFactory.get().i(VerticalViewAdapter.class,"Create view = " + VerticalItemView.logViewTypes(view));
        } else {
            view = (VerticalItemView) currentView;
            LogFactory.get().i(VerticalViewAdapter.class,"Set view = " + VerticalItemView.logViewTypes(view));
            // A reused view is cleared before setupView fills it with the new line's data.
            view.clearBlockData();
        }


        if (view != null) {
            line.getBlock().setupView(line, view);
            // Tags the view with the line's id so a later getView can decide whether to reuse it.
            view.setTag(TAG_LOCAL_ID, Integer.valueOf(line.getLocalViewId()));
            currentView = view;
        }

        return currentView;
    }

    /**
     * Turns off the drawing cache on the view and, recursively, on every descendant.
     */
    public static void disableDrawingCaches(View view) {
        view.setDrawingCacheEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                disableDrawingCaches(child);
            }
        }
    }

    public boolean isValidItem(BlockLine item) {
        return ((item != null) && (item != errorFakeBlockLine));
    }

    /**
     * Key for itemTypes; two identifiers are equal when all three fields match, and hashCode uses
     * the same three fields.
     */
    public static class LineIdentifier
    {
        public short contentType;
        public byte textVisibility;
        public byte itemsCount;

        public LineIdentifier() {
        }

        public LineIdentifier(short contentType, byte textVisibility, byte itemsCount) {
            this.contentType = contentType;
            this.textVisibility = textVisibility;
            this.itemsCount = itemsCount;
        }

        public LineIdentifier(LineIdentifier identifier) {
            this.contentType = identifier.contentType;
            this.textVisibility = identifier.textVisibility;
            this.itemsCount = identifier.itemsCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LineIdentifier that = (LineIdentifier) o;

            if (contentType != that.contentType) return false;
            if (textVisibility != that.textVisibility) return false;
            if (itemsCount != that.itemsCount) return false;

            return true;
        }

        /**
         * Example: contentType 5, textVisibility 1, itemsCount 2 gives 5*31+1 = 156, then 156*31+2
         * = 4838.
         */
        @Override
        public int hashCode() {
            int result = contentType;
            result = 31 * result + (int) textVisibility;
            result = 31 * result + (int) itemsCount;
            return result;
        }
    }

}
