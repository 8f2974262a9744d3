/*
 * Turns a list of MultistationItem into list rows that each show one title TextView, recycling
 * rows through a ViewHolder kept in the view's tag. A divider item becomes a bold, disabled row
 * with no click listener. Any other item gets a plain title, where a podcast's non-empty second
 * line wins over the station name, plus the click listener and an icon fetched through AtlasCache.
 * Clicks and icons depend on setProperties having been called before rows are drawn; until then
 * both fields are null, so rows get no listener and no icon.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.axhive.cache.atlas.AtlasCache;
import com.mirabex.tunekast3.models.MultistationItem;

import java.util.List;

/**
 * Rows of the station list: each station (or podcast) with its icon and name; a divider row titles the podcasts.
 */
public class StationListAdapter extends ArrayAdapter<MultistationItem>
{
	/**
	 * What a row shows: the station's id and name.
	 */
	public static class ViewHolder
	{
		/**
		 * Station id of the item the row shows now, or null for a divider; the icon callback
		 * compares it so an icon that arrives after the view was recycled for another item is
		 * dropped.
		 */
		public String id;
		/**
		 * The root view when it is a TextView, else the first TextView found in the layout; may be
		 * null, and then the title and icon steps do nothing.
		 */
		public TextView title;
		public String message;
	}

	private final int resource;
	/**
	 * Null until setProperties; rows built before then get no click listener.
	 */
	private View.OnClickListener onClickListener;
	/**
	 * Null until setProperties; loadIcon returns early while it is null.
	 */
	private AtlasCache atlasCache;

	public StationListAdapter(Context context, int resource, List<MultistationItem> items)
	{
		super(context, resource, items);
		this.resource = resource;
	}

	public void setProperties(Context context, View.OnClickListener onClickListener, AtlasCache atlasCache)
	{
		this.onClickListener = onClickListener;
		this.atlasCache = atlasCache;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Dividers are reported as disabled so the list does not select or highlight them.
		return !getItem(position).isDivider();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		View view = convertView;
		if (view == null)
		{
			// Passing the parent with attachToRoot false gives the row its layout params without
			// adding it to the parent, which the list does itself.
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.title = view instanceof TextView ? (TextView) view : findText(view);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}
		MultistationItem item = getItem(position);
		if (item.isDivider())
		{
			// Clearing the id makes an icon still loading for this recycled row's previous station
			// fail the id check in the callback.
			holder.id = null;
			holder.message = item.getText1();
			setTitle(holder, item.getText1(), Typeface.BOLD);
			// A recycled view may still hold the station listener, so it is removed explicitly.
			view.setOnClickListener(null);
			view.setClickable(false);
			return view;
		}
		holder.id = item.getStationId();
		// For example, a podcast whose second line is "Episode 4" shows that text; a podcast with
		// an empty second line, or any station, shows the display name.
		holder.message = item.isPodcast() && !TextUtils.isEmpty(item.get_podcastLine2()) ? item.get_podcastLine2()
				: item.getDisplayStationName();
		// setTitle also clears the compound drawable, so a recycled row does not show the previous
		// station's icon while the new one loads.
		setTitle(holder, holder.message, Typeface.NORMAL);
		view.setOnClickListener(onClickListener);
		loadIcon(holder, item);
		return view;
	}

	/**
	 * Depth-first search in child order; returns the first TextView met, or null when the tree has
	 * none.
	 */
	private static TextView findText(View view)
	{
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				TextView found = findText(group.getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
			return null;
		}
		return view instanceof TextView ? (TextView) view : null;
	}

	private static void setTitle(ViewHolder holder, String text, int style)
	{
		if (holder.title != null)
		{
			holder.title.setText(text == null ? "" : text);
			// Passing the current typeface keeps the font family and only switches between bold
			// and normal.
			holder.title.setTypeface(holder.title.getTypeface(), style);
			holder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	private void loadIcon(final ViewHolder holder, final MultistationItem item)
	{
		// Nothing to load without a cache, a title to hold the drawable or an icon URL.
		if (atlasCache == null || holder.title == null || TextUtils.isEmpty(item.getIcon()))
		{
			return;
		}
		final String id = item.getStationId();
		// The icon edge is two title lines high, e.g. a 20 px line height gives a 40×40 icon; the
		// minimum of 1 covers a zero line height.
		int size = Math.max(1, holder.title.getLineHeight() * 2);
		// The holder goes in as the tag, and the cache key is built from the station id, so each
		// station's icon is kept under its own key.
		atlasCache.loadOrGetDrawable(item.getIcon(), "station_icon_" + id, item.getIconMd5(), size, size, true, holder,
				new AtlasCache.LoadDrawableCallback()
				{
					@Override
					public void loaded(Drawable drawable, Object tag)
					{
						ViewHolder row = (ViewHolder) tag;
						// The tag is the holder as it is now, so a row reused for another station
						// has a different id and the late icon is not applied.
						if (drawable != null && id != null && id.equals(row.id))
						{
							row.title.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
						}
					}
				}, null);
	}
}
