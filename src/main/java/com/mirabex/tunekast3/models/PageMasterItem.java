/*
 * Holds the layout settings for one page element as plain fields, plus two helpers that turn
 * loosely formatted text into numbers. getParsedLayoutStyle pulls every positive integer out of
 * layoutStyle, and getParsedLayoutAlign maps an alignment word or numeric string to an int code.
 * The analytics event is rebuilt from a string on each setEventName call instead of being mutated.
 * The class is Serializable, so every field type it holds must be serializable as well, or writing
 * an instance fails.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageMasterItem implements Serializable
{
	/**
	 * Starts as an empty event, so getEventName never returns null: the only setter always assigns
	 * a new object.
	 */
	private AnalyticsEvent eventName = new AnalyticsEvent();

	private String layoutContent;
	private String layoutContentType;
	private String layoutTitle;
	private String layoutTitleImageUrl;
	private String layoutTitleImageMd5;
	private String layoutImageUrl;
	private String layoutImageMd5;
	private String layoutPollUrl;
	private int layoutPoll;
	private int layoutPauseDuration;
	private String layoutMoreUrl;
	/**
	 * Starts as an empty list. The setter stores the caller's reference, so later changes through
	 * either reference show in both.
	 */
	private List<String> layoutMoreUrls = new ArrayList<String>();
	private String layoutMoreDest;
	private String layoutSrcUrl;
	private String layoutNxtScrnTitle;
	private int layoutDisplayText;
	private boolean layoutShare;
	private String layoutStyle;
	private String layoutAlign;

	public AnalyticsEvent getEventName()
	{
		return eventName;
	}

	public void setEventName(String eventName)
	{
		this.eventName = new AnalyticsEvent(eventName);
	}

	/**
	 * Returns the positive integers in layoutStyle, in their original order. Example: "12, 0; 5px"
	 * splits on non-digit runs into "12", "0", "5"; the zero is dropped, giving [12, 5]. A leading
	 * non-digit yields a leading empty part, which the length check skips. A null style gives an
	 * empty array. A digit run too large for int makes parseInt throw NumberFormatException, and
	 * nothing here catches it.
	 */
	public Integer[] getParsedLayoutStyle()
	{
		List<Integer> styles = new ArrayList<Integer>();
		if (layoutStyle != null)
		{
			for (String part : layoutStyle.split("[^0-9]+"))
			{
				// The first parseInt only filters out zero values such as "0" or "000"; the value
				// is parsed again for the add.
				if (part.length() > 0 && Integer.parseInt(part) > 0)
				{
					styles.add(Integer.parseInt(part));
				}
			}
		}
		return styles.toArray(new Integer[styles.size()]);
	}

	/**
	 * Maps "left", "center" and "right", in any letter case, to 1, 2 and 3. Otherwise it parses
	 * the trimmed text, so " 7 " gives 7 and "-1" gives -1, with no range check. A null value
	 * throws NullPointerException at trim, and non-numeric text throws NumberFormatException; both
	 * are RuntimeExceptions, so either case returns 0.
	 */
	public int getParsedLayoutAlign()
	{
		// Calling equalsIgnoreCase on the literal keeps a null layoutAlign from throwing before
		// the numeric fallback.
		if ("left".equalsIgnoreCase(layoutAlign))
		{
			return 1;
		}
		if ("center".equalsIgnoreCase(layoutAlign))
		{
			return 2;
		}
		if ("right".equalsIgnoreCase(layoutAlign))
		{
			return 3;
		}
		try
		{
			return Integer.parseInt(layoutAlign.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	public String getLayoutContent()
	{
		return layoutContent;
	}

	public void setLayoutContent(String layoutContent)
	{
		this.layoutContent = layoutContent;
	}

	public String getLayoutContentType()
	{
		return layoutContentType;
	}

	public void setLayoutContentType(String layoutContentType)
	{
		this.layoutContentType = layoutContentType;
	}

	public String getLayoutTitle()
	{
		return layoutTitle;
	}

	public void setLayoutTitle(String layoutTitle)
	{
		this.layoutTitle = layoutTitle;
	}

	public String getLayoutTitleImageUrl()
	{
		return layoutTitleImageUrl;
	}

	public void setLayoutTitleImageUrl(String layoutTitleImageUrl)
	{
		this.layoutTitleImageUrl = layoutTitleImageUrl;
	}

	public String getLayoutTitleImageMd5()
	{
		return layoutTitleImageMd5;
	}

	public void setLayoutTitleImageMd5(String layoutTitleImageMd5)
	{
		this.layoutTitleImageMd5 = layoutTitleImageMd5;
	}

	public String getLayoutImageUrl()
	{
		return layoutImageUrl;
	}

	public void setLayoutImageUrl(String layoutImageUrl)
	{
		this.layoutImageUrl = layoutImageUrl;
	}

	public String getLayoutImageMd5()
	{
		return layoutImageMd5;
	}

	public void setLayoutImageMd5(String layoutImageMd5)
	{
		this.layoutImageMd5 = layoutImageMd5;
	}

	public String getLayoutPollUrl()
	{
		return layoutPollUrl;
	}

	public void setLayoutPollUrl(String layoutPollUrl)
	{
		this.layoutPollUrl = layoutPollUrl;
	}

	public int getLayoutPoll()
	{
		return layoutPoll;
	}

	public void setLayoutPoll(int layoutPoll)
	{
		this.layoutPoll = layoutPoll;
	}

	public int getLayoutPauseDuration()
	{
		return layoutPauseDuration;
	}

	public void setLayoutPauseDuration(int layoutPauseDuration)
	{
		this.layoutPauseDuration = layoutPauseDuration;
	}

	public String getLayoutMoreUrl()
	{
		return layoutMoreUrl;
	}

	public void setLayoutMoreUrl(String layoutMoreUrl)
	{
		this.layoutMoreUrl = layoutMoreUrl;
	}

	public List<String> getLayoutMoreUrls()
	{
		return layoutMoreUrls;
	}

	public void setLayoutMoreUrls(List<String> layoutMoreUrls)
	{
		this.layoutMoreUrls = layoutMoreUrls;
	}

	public String getLayoutMoreDest()
	{
		return layoutMoreDest;
	}

	public void setLayoutMoreDest(String layoutMoreDest)
	{
		this.layoutMoreDest = layoutMoreDest;
	}

	public String getLayoutSrcUrl()
	{
		return layoutSrcUrl;
	}

	public void setLayoutSrcUrl(String layoutSrcUrl)
	{
		this.layoutSrcUrl = layoutSrcUrl;
	}

	public String getLayoutNxtScrnTitle()
	{
		return layoutNxtScrnTitle;
	}

	public void setLayoutNxtScrnTitle(String layoutNxtScrnTitle)
	{
		this.layoutNxtScrnTitle = layoutNxtScrnTitle;
	}

	public int getLayoutDisplayText()
	{
		return layoutDisplayText;
	}

	public void setLayoutDisplayText(int layoutDisplayText)
	{
		this.layoutDisplayText = layoutDisplayText;
	}

	public boolean isLayoutShare()
	{
		return layoutShare;
	}

	public void setLayoutShare(boolean layoutShare)
	{
		this.layoutShare = layoutShare;
	}

	public String getLayoutStyle()
	{
		return layoutStyle;
	}

	public void setLayoutStyle(String layoutStyle)
	{
		this.layoutStyle = layoutStyle;
	}

	public String getLayoutAlign()
	{
		return layoutAlign;
	}

	public void setLayoutAlign(String layoutAlign)
	{
		this.layoutAlign = layoutAlign;
	}
}
