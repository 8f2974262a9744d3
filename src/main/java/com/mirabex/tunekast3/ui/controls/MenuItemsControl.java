/*
 * Fills the side menu's list with navigation items and refreshes it on request. setupView and
 * reload apply the same filter. They skip ad items and keep items whose app reference resolves to
 * a known type or whose view type is "web" in any case; other items are logged and dropped, and an
 * item named "downloads" is removed while the activity reports no downloads. One list is shared
 * with the adapter, so reload refills it in place and then notifies the adapter; setupView must
 * run first, because reload uses both the list and the adapter. Rows reuse a view holder, and
 * their icons come from the menu's image downloader.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.ui.utils.OldMenuBuilder;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuItemsControl extends MenuControl {

    public MenuItemsControl(UiController c, int id) {
        super(c, id);
    }

    private ViewGroup layout;
    private MenuItemsAdapter adapter;
    private ListView list;
    private ArrayList<MenuItem> items;

    @Override
    public void setupView(UiCalculations calc, View v) {
        super.setupView(calc, v);

        layout = v.findViewById(R.id.menu_elements);
        list = v.findViewById(R.id.menu_items_list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row position indexes the adapter, which wraps the filtered list, so
                // position maps to the visible item rather than the source item.
                MenuItem item = adapter.getItem(position);
                ((MenuController)player).sendClick(item);
            }
        });

        List<com.mirabex.tunekast3.models.MenuItem> sourceItems = asMenu().getNavigationControl().getMenuItems();

        // The source size is an upper bound on capacity, because filtering only removes items.
        items = new ArrayList<>(sourceItems.size());
        for (MenuItem item : sourceItems) {
            if (item.isAd()) {
                // ad items are not shown in the menu
                continue;
            }

            // A non-null type from the receiver's lookup counts as a recognised menu item,
            // whatever its view type.
            if (MenuBroadcastReceiver.extractItemType(null, item.getAppRefName(), false) != null) {
                items.add(item);
            } else if(!TextUtils.isEmpty(item.getViewType()) && "web".equalsIgnoreCase(item.getViewType())) {
                items.add(item);
            } else {
                LogFactory.get().w("Fail to add menu item, unknown type and not web, item : " + item.toSimpleString());
            }

            //If we don't have Downloads in buffer, we will hide downloads button
            boolean isDownloadsExist = this.asMenu().getActivity().isDownloadsExist;
            // Item names must be non-null here; lower-casing makes the check match "Downloads" in
            // any letter case.
            if (item.getName().toLowerCase().equals("downloads") && isDownloadsExist == false) {
                // This drops the item just added; if the item was filtered out above, remove finds
                // nothing and the list is unchanged.
                items.remove(item);
            }
        }

        // The adapter holds this same list, so later edits to items show up after
        // notifyDataSetChanged without building a new adapter.
        adapter = new MenuItemsAdapter(v.getContext(), items, asMenu());
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> used = new HashMap<>();

        used.put("layout", layout);
        used.put("list", list);

        return used;
    }

    public void reload() {
        // Clearing in place keeps the adapter's reference valid; assigning a new list would leave
        // the adapter showing the old items.
        items.clear();

        boolean isDownloadsExist;

        List<com.mirabex.tunekast3.models.MenuItem> sourceItems = asMenu().getNavigationControl().getMenuItems();
        for (MenuItem item : sourceItems) {
            if (item.isAd()) {
                // ad items are not shown in the menu
                continue;
            }

            if (MenuBroadcastReceiver.extractItemType(null, item.getAppRefName(), false) != null) {
                items.add(item);
            } else if(!TextUtils.isEmpty(item.getViewType()) && "web".equalsIgnoreCase(item.getViewType())) {
                items.add(item);
            } else {
                LogFactory.get().w("Fail to add menu item, unknown type and not web, item : " + item.toSimpleString());
            }

            isDownloadsExist = this.asMenu().getActivity().isDownloadsExist;

            //If we don't have Downloads in buffer, we will hide downloads button
            if (item.getName().toLowerCase().equals("downloads") && isDownloadsExist == false) {
                items.remove(item);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Прокручивает список на три строки вниз и, после остановки, обратно.
     */
    public void swipeAndBack() {
        // With no laid-out row there is no height to measure, so the call does nothing.
        if (list == null || list.getChildAt(0) == null) {
            return;
        }

        // The distance is three heights of the first visible row; for example a 60 px row gives
        // 180 px down and 180 px back.
        final int distance = list.getChildAt(0).getHeight() * 3;

        // Installed before the forward scroll starts; on the first idle state it removes itself,
        // so the return scroll's own idle does not trigger another reverse.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    list.setOnScrollListener(null);
                    list.post(new Runnable() {
                        @Override
                        public void run() {
                            list.smoothScrollBy(-distance, 500);
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Posted so the scroll starts after the current message has finished, with the listener
        // already in place.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.smoothScrollBy(distance, 500);
            }
        });
    }

    private static class MenuItemsAdapter extends ArrayAdapter<MenuItem> {
        private LayoutInflater inflater;
        private MenuController menu;

        public MenuItemsAdapter(Context context, List<MenuItem> items, MenuController menu) {
            super(context, R.layout.menu_item, items);
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.menu = menu;
        }

        /**
         * The holder stores the row's views plus the item, version and image view fields inherited
         * from the download helper.
         */
        private static class LocalView extends OldMenuBuilder.ImageDownloadHelper {
            public ViewGroup layout;
            public TextView text;

            public LocalView(MenuItem _item, int _version, Object _view) {
                super(_item, _version, _view);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LocalView view;
            final MenuItem item = getItem(position);

            if (convertView == null) {
                // The row is inflated without a parent, so it gets no list layout params; they are
                // set explicitly below.
                convertView = inflater.inflate(R.layout.menu_item, null);
                menu.getUiManager().setDefaultFontForView(convertView);
                // The holder starts empty; setParameters assigns item and version on every bind,
                // including for recycled rows.
                view = new LocalView(null, 0, null);
                view.layout = convertView.findViewById(R.id.menu_item_layout);
                view.imageView = convertView.findViewById(R.id.menu_item_image);
                view.text = convertView.findViewById(R.id.menu_item_label);

                convertView.setTag(view);
                convertView.setLayoutParams(new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                // The cast requires the menu's controller to implement
                // ControllerWithOnClickListener; one listener instance serves every row.
                final MenuController.ControllerWithOnClickListener controllerWithClick = (MenuController.ControllerWithOnClickListener)menu.getController();
                view.layout.setOnClickListener(controllerWithClick.getOnMenuItemClickListener());
                // The row layout carries the holder as its tag too, so a click on it can reach the
                // bound item through the view.
                view.layout.setTag(view);
            } else {
                view = (LocalView) convertView.getTag();
            }

            setParameters(view, item);
            return convertView;
        }

        private void setParameters(LocalView view, MenuItem item) {
            MenuImagesDownloader downloader = menu.getImagesDownloader();
            // Each bind takes a new counter and stores it in the holder with the item; the same
            // counter goes into addRequest for this row.
            final int counter = downloader.getNextCounter();
            view.item = item;
            view.version = counter;

            // A null or empty name shows as blank text instead of passing null to setText.
            if (TextUtils.isEmpty(item.getName())) {
                view.text.setText("");
            } else {
                view.text.setText(item.getName());
            }

            // Icons are cached by item name. On the first bind of a name, the default drawable is
            // stored under it, a download is queued and the default is shown; if the downloader
            // returns that stored entry, later binds of the same name queue nothing more.
            final Drawable res = downloader.getByName(item.getName());
            if (res == null) {
                downloader.putDrawable(item.getName(), downloader.getDefaultDrawable());

                downloader.addRequest(view, item, counter);
                view.setDrawableToView(downloader.getDefaultDrawable());
            } else {
                view.setDrawableToView(res);
            }
        }
    }

    @Override
    public String getName() {
        return "Menu Items";
    }
}
