package com.mirabex.tunekast3.auto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of the Android Auto menu tree as it is stored (AUTO_MENU_STORAGE).
 */
public class MediaMenuItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String mediaId;
	private String title;
	private String subtitle;
	private String iconUrl;
	private ArrayList<MediaMenuItem> children;

	@Override
	public String toString()
	{
		return "MediaMenuItem{" + mediaId + ", " + title + ", children: " + (children == null ? 0 : children.size()) + "}";
	}
}
