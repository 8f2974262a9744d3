/*
 * Builds the top level of the browse tree from the sections passed to add. A request for the root,
 * or an empty id, lists those sections; any other id goes to each section that matches it until
 * one returns children. getChildrenFor wraps getChildren for the media browser service and sends
 * an empty list when no section answered. add tells the service that the root's children changed,
 * so a connected browser asks for them again.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.auto.AndroidAutoService;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of the Android Auto browse tree: lists the station's sections and hands every other node to the section
 * it belongs to.
 */
public class RootMediaItemController extends MediaItemController
{
	/**
	 * Sections in the order they were added. add and sections lock on this list, but getMainMenu
	 * returns the live list without that lock.
	 */
	private final ArrayList<MediaItemController> mainMenu = new ArrayList<MediaItemController>();

	public RootMediaItemController(AutoUiController ui, int id)
	{
		super(ui, id, AndroidAutoService.ROOT_ID, null, null);
	}

	public ArrayList<MediaItemController> getMainMenu()
	{
		return mainMenu;
	}

	public void add(MediaItemController child)
	{
		synchronized (mainMenu)
		{
			mainMenu.add(child);
		}
		// Called outside the lock; without it a connected browser keeps showing its old list.
		ui.getService().notifyChildrenChanged(mediaId);
	}

	private ArrayList<MediaItemController> sections()
	{
		synchronized (mainMenu)
		{
			// Copies under the lock, so the loops in getChildren cannot meet a concurrent add.
			return new ArrayList<MediaItemController>(mainMenu);
		}
	}

	@Override
	public boolean isBrowsable()
	{
		return true;
	}

	@Override
	public List<MediaBrowserCompat.MediaItem> getChildren(String parentId)
	{
		if (TextUtils.isEmpty(parentId) || mediaId.equalsIgnoreCase(parentId))
		{
			ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>();
			for (MediaItemController section : sections())
			{
				items.add(section.toMediaItem());
			}
			return items;
		}
		// The first matching section that returns a non-null list wins. A section that matches but
		// returns null lets later sections try.
		for (MediaItemController section : sections())
		{
			if (section.isMatch(parentId))
			{
				List<MediaBrowserCompat.MediaItem> items = section.getChildren(parentId);
				if (items != null)
				{
					return items;
				}
			}
		}
		return null;
	}

	public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result)
	{
		List<MediaBrowserCompat.MediaItem> items = getChildren(parentId);
		if (items == null)
		{
			LogFactory.get().w(RootMediaItemController.class, "No children for " + parentId);
			// An id that no section answers still gets a reply, an empty list, after a warning.
			items = new ArrayList<MediaBrowserCompat.MediaItem>();
		}
		result.sendResult(items);
	}

	@Override
	public void playPauseWithId(String id)
	{
	}

	@Override
	public void resumeOrStart()
	{
	}

	@Override
	public void pauseOrStop()
	{
	}

	@Override
	protected DisplayInfo getDisplayInfo()
	{
		return null;
	}
}
