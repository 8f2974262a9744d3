/*
 * Pairs up to two playlist items in one cell; getItem lets callers reach either slot by index.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class PlaylistCell implements Serializable
{
	private PlaylistItem firstPlaylistItem;
	private PlaylistItem secondPlaylistItem;

	/**
	 * Index 0 returns the first slot and index 1 the second. Any other index, including a negative
	 * one, returns null, as does an unset slot.
	 */
	public PlaylistItem getItem(int index)
	{
		return index == 0 ? firstPlaylistItem : index == 1 ? secondPlaylistItem : null;
	}

	public PlaylistItem getFirstPlaylistItem()
	{
		return firstPlaylistItem;
	}

	public void setFirstPlaylistItem(PlaylistItem firstPlaylistItem)
	{
		this.firstPlaylistItem = firstPlaylistItem;
	}

	public PlaylistItem getSecondPlaylistItem()
	{
		return secondPlaylistItem;
	}

	public void setSecondPlaylistItem(PlaylistItem secondPlaylistItem)
	{
		this.secondPlaylistItem = secondPlaylistItem;
	}
}
