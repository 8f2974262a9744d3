/*
 * Turns RSS or Atom feed XML into RssItem objects added to a caller-supplied RssChannel, stopping
 * once maxItemCount items have been added. parserChannelFromStream reads a stream with a pull
 * parser and runs a two-level state machine: first whether it is inside an item or entry, then
 * which child element's text it is collecting. It fills a single reused InternalRssItem and
 * converts it with toRssItem when the item closes. parseChannel instead builds a DOM from a string
 * and also sets the channel's image title and URL, title and link. Both methods log and swallow
 * errors, so items added before a failure stay in the channel.
 */
package com.mirabex.tunekast3.parsers;

import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.axhive.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for RSS and Atom channels.
 */
public class RssChannelParser {

	/**
	 * Tags for which item child the stream loop is collecting; only their distinctness matters to
	 * the switch, and INTAG_RSS_TITLE doubles as the initial scopeTagValue before any tag sets it.
	 */
	private static final int INTAG_RSS_TITLE = 0;
	private static final int INTAG_RSS_LINK = 1;
	private static final int INTAG_RSS_DESCRIPTION = 2;
	private static final int INTAG_RSS_IMAGE = 3;
	private static final int INTAG_RSS_MEDIA_THUMBNAIL = 4;
	private static final int INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS = 5;
	private static final int INTAG_RSS_SOURCE = 6;
	private static final int INTAG_RSS_GUID = 7;
	private static final int INTAG_RSS_PUBDATE = 8;
	private static final int INTAG_ATOM_LINK = 9;
	private static final int INTAG_ATOM_CONTENT = 10;
	private static final int INTAG_ATOM_SUMMARY = 11;

	/**
	 * Mutable accumulator for one item during streaming; the TEXT-handling cases append to its
	 * fields, so it must be cleared between items.
	 */
	private static class InternalRssItem {
		public String title = "";
		public String link = "";
		public String description = "";
		public String summary = "";
		public String contentImgUrl = "";
		public String summaryImgUrl = "";
		public String source = "";
		public String imageUrl = "";
		public String mediaThumbnailUrl = "";
		public int mediaThumbnailWidth;
		public int mediaThumbnailHeight;
		public String guid = "";
		public String mediaThumbnailKeyWorkds = "";
		public String pubDate = "";
		/**
		 * Called when an item opens and again after it is converted; -1 for the thumbnail size is
		 * the same value the thumbnail case stores when width or height is missing or not numeric.
		 */
		public void clear() {
			title = "";
			link = "";
			description = "";
			summary = "";
			contentImgUrl = "";
			summaryImgUrl = "";
			source = "";
			imageUrl = "";
			guid = "";
			mediaThumbnailUrl = "";
			mediaThumbnailWidth = -1;
			mediaThumbnailHeight = -1;
			mediaThumbnailKeyWorkds = "";
			pubDate = "";
		}
		@SuppressWarnings("deprecation")
        public RssItem toRssItem(String rssUrl) {
			RssItem item = new RssItem();
			item.setTitle(emptyOrNot(title));
			item.setLink(emptyOrNot(link));
			item.setSource(emptyOrNot(source));
			item.setGuid(emptyOrNot(guid));
			// Expects English day-name, day, month-name, year, time and zone text; an empty or
			// differently shaped pubDate throws ParseException, which is printed and leaves the
			// item's parsed date unset here.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH); 
			try {
				item.setPubDate(sdf.parse(pubDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			LogFactory.get().i("TESTTAGS", "pubDate = " + pubDate);
			// The raw date text is kept even when parsing it failed.
			item.setsPubDate(emptyOrNot(pubDate));
			// Each later source is tried only while isready is still false, so the first source
			// that yields a URL wins.
			boolean isready = false;
            if (!isready && !TextUtils.isEmpty(imageUrl)) {
				RssItem.ImageInfo img = new RssItem.ImageInfo();
				img.url = imageUrl;
				img.md5 = URLEncoder.encode(imageUrl);
				item.addImage(img);
				isready = true;
			}
			if (!isready && !TextUtils.isEmpty(mediaThumbnailUrl)) {
				boolean isImageTag = false;
				if (!TextUtils.isEmpty(mediaThumbnailKeyWorkds)) {
					if (mediaThumbnailKeyWorkds.equalsIgnoreCase("image")) isImageTag = true;
				}
				if (isImageTag || Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$").matcher(mediaThumbnailUrl).find()) {
					RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
					imageInfo.url = mediaThumbnailUrl;
					imageInfo.md5 = URLEncoder.encode(mediaThumbnailUrl);
					imageInfo.width = mediaThumbnailWidth;
					imageInfo.height = mediaThumbnailHeight;
					item.addImage(imageInfo);
					isready = true;
				}
			}
			if (!isready && !TextUtils.isEmpty(description)) {
				// Finds the first img tag whose src is in double quotes, case-insensitively;
				// single-quoted or unquoted src values are not matched.
				Pattern imgRegex = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher m = imgRegex.matcher(description);
				if (m.find()) {
					String imgTag = m.group();
					// Pulls the quoted value out of the matched tag; group 1 is the URL without
					// quotes.
					Pattern srcRegex = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"", Pattern.MULTILINE);
					m = srcRegex.matcher(imgTag);
					if (m.find()) {
						String src = m.group(1);
						RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
						imageInfo.url = src;
						imageInfo.md5 = URLEncoder.encode(src);
						item.addImage(imageInfo);
						isready = true;
					}
				} else if (Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$").matcher(description).find()) {
					RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
					imageInfo.url = description;
					imageInfo.md5 = URLEncoder.encode(description);
					item.addImage(imageInfo);
					isready = true;
				}
			}
			if (!isready && !TextUtils.isEmpty(contentImgUrl)) {
				RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
				imageInfo.url = contentImgUrl;
				imageInfo.md5 = URLEncoder.encode(contentImgUrl);
				item.addImage(imageInfo);
				isready = true;
			}
			if (!isready && !TextUtils.isEmpty(summary)) {
				Pattern imgRegex = Pattern.compile("<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher m = imgRegex.matcher(summary);
				if (m.find()) {
					String imgTag = m.group();
					Pattern srcRegex = Pattern.compile("src\\s*=\\s*\"([^>\"]*)\"", Pattern.MULTILINE);
					m = srcRegex.matcher(imgTag);
					if (m.find()) {
						String src = m.group(1);
						RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
						imageInfo.url = src;
						imageInfo.md5 = URLEncoder.encode(src);
						item.addImage(imageInfo);
						isready = true;
					}
				} 
			}
			if (!isready && !TextUtils.isEmpty(summaryImgUrl)) {
				RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
				imageInfo.url = summaryImgUrl;
				imageInfo.md5 = URLEncoder.encode(summaryImgUrl);
				item.addImage(imageInfo);
				isready = true;
			}
			// rssUrl here is the feed's base directory built by the caller; if building it failed
			// it is "", and the URL is left as it was apart from re-encoding.
			if (isready && item.getImages().size() > 0) {
				String image = item.getImages().get(0).url;
				if (!TextUtils.isEmpty(image)) {
					if (!image.startsWith("http://") && !image.startsWith("https://")) {
						image = rssUrl + image;
						item.getImages().get(0).url = image;
						item.getImages().get(0).md5 = URLEncoder.encode(image); 
					}
				}
			}
			return item;
		}
		/**
		 * Turns null into "" so RssItem setters never receive null.
		 */
		private String emptyOrNot(String val) {
			return val == null ? "" : val;
		}
	}
	
	/*
	 * Try to catch : IOException, XmlPullParserException 
	 */
	public void parserChannelFromStream(InputStream in, String rssUrl,
			RssChannel channel, int maxItemCount) {
		String rssUrlForUrls = "";
		try {
			Uri rssUri = Uri.parse(rssUrl);
			List<String> pathSegs = rssUri.getPathSegments();
			String relativePath = "";
			// With zero or one path segment the loop adds nothing, so the base is just scheme,
			// host and port plus "/".
			for (int i = 0; i < pathSegs.size() - 1; i++) {
				relativePath += pathSegs.get(i);
				relativePath += "/";
			}
			String sPort = rssUri.getPort() != -1 ? ":" + rssUri.getPort() : "";
			rssUrlForUrls = rssUri.getScheme() + "://" + rssUri.getHost() + sPort + "/" + relativePath;
		} catch (Exception ignored) {
		}
		// The whole pull loop is inside this try; any exception ends parsing, and items already
		// added to the channel remain.
		try {
			LogFactory.get().i("RSSURL = " + rssUrlForUrls);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			// The reader decodes the bytes with the platform default charset before the parser
			// sees them.
			xpp.setInput(new InputStreamReader(in));

			// One instance serves every item; it is cleared on each item or entry start and after
			// each item is emitted.
			InternalRssItem item = new InternalRssItem();
			int eventType = xpp.getEventType();
			// inItemScope is true between an item or entry start tag and its end tag; inTagScope
			// is true while the content of one recognized child is collected, and scopeTagValue
			// names that child.
			boolean inItemScope = false;
			boolean inTagScope = false;
			int scopeTagValue = INTAG_RSS_TITLE;
			int parsedItemCount = 0;
			// Each pass handles the current event once and then advances, unless bSkipNext asks
			// for the same event to be seen again.
			while (true) {
				if (eventType == XmlPullParser.END_DOCUMENT) break;
				// Checked before each event, so a maxItemCount of zero or less adds no items.
				if (parsedItemCount >= maxItemCount) break;
				// when set, the current event is handled again in tag scope instead of advancing
				boolean bSkipNext = false;
				// Outside an item only item or entry start tags matter; channel-level elements are
				// skipped, and a self-closing <item/> never opens a scope.
				if (!inItemScope) {
					if (eventType == XmlPullParser.START_TAG) {
						String tagName = xpp.getName();
						if ("item".equalsIgnoreCase(tagName) 
								|| "entry".equalsIgnoreCase(tagName)) {
							if (!xpp.isEmptyElementTag()) {
								inItemScope = true;
								item.clear();
							}
						}
					}
				}
				else {
					// Inside an item but between children: the closing item or entry tag emits the
					// item, and a recognized start tag at any depth opens a tag scope, so a title
					// nested in an unrecognized wrapper is still collected.
					if (!inTagScope) {
						if (eventType == XmlPullParser.END_TAG) {
							String tagName = xpp.getName();
							if ("item".equalsIgnoreCase(tagName) 
									|| "entry".equalsIgnoreCase(tagName)) {
								inItemScope = false;
								// Converts with the derived base directory and clears the
								// accumulator before the next item starts.
								RssItem currentRssItem = item.toRssItem(rssUrlForUrls);
								LogFactory.get().i("RssChannelParser", "rssurl = " + rssUrlForUrls);
								item.clear();
								channel.getItems().add(currentRssItem);
								parsedItemCount++;
							}
						} else if (eventType == XmlPullParser.START_TAG) {
							String tagName = xpp.getName();
							if (!TextUtils.isEmpty(tagName)) {
								// A <link> with content is RSS-style text; a self-closing <link
								// .../> is Atom-style, and bSkipNext replays this start tag so the
								// INTAG_ATOM_LINK case can read its attributes.
								if ("link".equalsIgnoreCase(tagName)) {
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										scopeTagValue = INTAG_RSS_LINK;
									} else {
										inTagScope = true;
										scopeTagValue = INTAG_ATOM_LINK;
										bSkipNext = true;
									}
								}
								else if ("title".equalsIgnoreCase(tagName)) {
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										scopeTagValue = INTAG_RSS_TITLE;
									}
								}
								else if ("description".equalsIgnoreCase(tagName)) {
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										scopeTagValue = INTAG_RSS_DESCRIPTION;
									}
								}
								else if ("content".equalsIgnoreCase(tagName)) {
									// bSkipNext replays the start tag so the INTAG_ATOM_CONTENT
									// case can read its type attribute before consuming the body.
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										bSkipNext = true;
										scopeTagValue = INTAG_ATOM_CONTENT;
									}
								}
								else if ("summary".equalsIgnoreCase(tagName)) {
									// Same replay as for content, so the INTAG_ATOM_SUMMARY case
									// can read its type attribute.
									if (!xpp.isEmptyElementTag()) {
										bSkipNext = true;
										inTagScope = true;
										scopeTagValue = INTAG_ATOM_SUMMARY;
									}
								}
								else if ("source".equalsIgnoreCase(tagName)) {
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										scopeTagValue = INTAG_RSS_SOURCE;
									}
								}
								else if ("guid".equalsIgnoreCase(tagName)) {
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										scopeTagValue = INTAG_RSS_GUID;
									}
								}
								else if ("media:thumbnail".equalsIgnoreCase(tagName)) {
									inTagScope = true;
									bSkipNext = true;
									scopeTagValue = INTAG_RSS_MEDIA_THUMBNAIL;
								}
								else if ("media:keywords".equalsIgnoreCase(tagName)) {
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										scopeTagValue = INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS;
									}
								}
								else if ("image".equalsIgnoreCase(tagName)) {
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										scopeTagValue = INTAG_RSS_IMAGE;
									}
								}
								else if ("pubDate".equalsIgnoreCase(tagName)) {
									if (!xpp.isEmptyElementTag()) {
										inTagScope = true;
										scopeTagValue = INTAG_RSS_PUBDATE;
									}
								}
							}
						}
					}
					else {
						// Tag-scope handling: TEXT events are trimmed and appended with no
						// separator, a matching end tag closes the scope, and other events are
						// logged and skipped.
						switch (scopeTagValue) {
						case INTAG_RSS_TITLE:
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								item.title += notNullT(xpp.getText());
								if (item.title.contains("\n")) {
									LogFactory.get().i("TESTRSSTITLES", "RSS = " + rssUrl + " title = " + item.title);
								}
							} else if (xpp.getEventType() == XmlPullParser.END_TAG 
									&& "title".equalsIgnoreCase(xpp.getName())) {
								inTagScope = false;
							}
							else {
								// Reached for markup nested in a title, e.g. an inner element's
								// start tag.
								logIncorrectTag("</title>", xpp.getPositionDescription());
							}
							break;
						case INTAG_RSS_LINK:
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								item.link += notNullT(xpp.getText());
							} else if (xpp.getEventType() == XmlPullParser.END_TAG 
									&& "link".equalsIgnoreCase(xpp.getName())) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("</link>", xpp.getPositionDescription());
							}
							break;
						case INTAG_RSS_DESCRIPTION:
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								item.description += notNullT(xpp.getText());
							} else if (xpp.getEventType() == XmlPullParser.END_TAG 
									&& "description".equalsIgnoreCase(xpp.getName())) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("</description>", xpp.getPositionDescription());
							}
							break;
						// Accepts either text directly inside <image> or nested children; in the
						// nested form the inner loop walks to </image>, keeping the text of the
						// last <url> child.
						case INTAG_RSS_IMAGE:
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								item.imageUrl += notNullT(xpp.getText());
							} else if ((xpp.getEventType() == XmlPullParser.END_TAG
									&& "image".equalsIgnoreCase(xpp.getName()))
									|| (xpp.isEmptyElementTag() && "image".equalsIgnoreCase(xpp.getName()))) {
								inTagScope = false;
							} else if (xpp.getEventType() == XmlPullParser.START_TAG) {
								// The outer loop's next() then moves past the </image> end tag
								// this loop stops on.
								while (true) {
									if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) break;
									if (xpp.getEventType() == XmlPullParser.END_TAG
											&& "image".equalsIgnoreCase(xpp.getName()))
										break;
									if (xpp.getEventType() == XmlPullParser.START_TAG
											&& "url".equalsIgnoreCase(xpp.getName())) {
										if (xpp.next() == XmlPullParser.TEXT) {
											item.imageUrl = notNullT(xpp.getText());
										}
									}
									xpp.next();
								}
								inTagScope = false;
							}
							else {
								logIncorrectTag("</image>", xpp.getPositionDescription());
							}
							break;
						// Keyword text is compared with "image" as a whole in toRssItem, so
						// several keywords in one element do not count.
						case INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS:
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								item.mediaThumbnailKeyWorkds += notNullT(xpp.getText());
							} else if (xpp.getEventType() == XmlPullParser.END_TAG 
									&& "media:keywords".equalsIgnoreCase(xpp.getName())) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("</media:keywords>", xpp.getPositionDescription());
							}
							break;
						// Reads url, width and height attributes from the replayed start tag; a
						// missing or non-numeric width or height sets both sizes to -1.
						case INTAG_RSS_MEDIA_THUMBNAIL:
							if (xpp.getEventType() == XmlPullParser.START_TAG) {
								item.mediaThumbnailUrl = notNullT(xpp.getAttributeValue(null, "url"));
								String sWidth = xpp.getAttributeValue(null, "width");
								String sHeight = xpp.getAttributeValue(null, "height");
								item.mediaThumbnailUrl = notNullT(item.mediaThumbnailUrl);
								try {
									item.mediaThumbnailWidth = Integer.parseInt(sWidth);
									item.mediaThumbnailHeight = Integer.parseInt(sHeight);
								} catch (Exception ignored) {
									item.mediaThumbnailWidth = -1;
									item.mediaThumbnailHeight = -1;
								}
								// A self-closing thumbnail has no end tag, so the scope ends here;
								// otherwise it waits for </media:thumbnail>.
								if (xpp.isEmptyElementTag()) {
									inTagScope = false;
								}
							} else if (xpp.getEventType() == XmlPullParser.END_TAG 
									&& "media:thumbnail".equalsIgnoreCase(xpp.getName())) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("</media:thumbnail>", xpp.getPositionDescription());
							}
							break;
						// The date text replaces earlier text rather than appending, so the last
						// TEXT event wins.
						case INTAG_RSS_PUBDATE:
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								item.pubDate = notNullT(xpp.getText());
							} else if ((xpp.getEventType() == XmlPullParser.END_TAG
									&& "pubDate".equalsIgnoreCase(xpp.getName()))
									|| (xpp.isEmptyElementTag() && "pubDate".equalsIgnoreCase(xpp.getName()))) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("</pubDate>", xpp.getPositionDescription());
							}
							break;
						case INTAG_RSS_GUID:
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								item.guid += notNullT(xpp.getText());
							} else if ((xpp.getEventType() == XmlPullParser.END_TAG
									&& "guid".equalsIgnoreCase(xpp.getName()))
									|| (xpp.isEmptyElementTag() && "guid".equalsIgnoreCase(xpp.getName()))) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("</guid>", xpp.getPositionDescription());
							}
							break;
						case INTAG_RSS_SOURCE:
							if (xpp.getEventType() == XmlPullParser.TEXT) {
								item.source += notNullT(xpp.getText());
							} else if ((xpp.getEventType() == XmlPullParser.END_TAG
									&& "source".equalsIgnoreCase(xpp.getName()))
									|| (xpp.isEmptyElementTag() && "source".equalsIgnoreCase(xpp.getName()))) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("</source>", xpp.getPositionDescription());
							}
							break;
						// Only links with no rel or rel="alternate" set the item link, so
						// enclosure or self links are ignored; a later qualifying link overwrites
						// an earlier one.
						case INTAG_ATOM_LINK:
							if (xpp.getEventType() == XmlPullParser.START_TAG) {
								String href = notNullT(xpp.getAttributeValue(null, "href"));
								href = notNullT(href);
								String rel = notNullT(xpp.getAttributeValue(null, "rel"));
								if (TextUtils.isEmpty(rel) || "alternate".equalsIgnoreCase(rel)) {
									item.link = href;
								}
								if (xpp.isEmptyElementTag()) {
									inTagScope = false;
								}
								else {
									logIncorrectTag("atom : <link/>", xpp.getPositionDescription());
								}
							}
							else {
								logIncorrectTag("</link>", xpp.getPositionDescription());
							}
							break;
						// Plain or escaped-HTML content is joined from every TEXT event up to
						// </content> into description, where toRssItem's img regex can find a src.
						case INTAG_ATOM_CONTENT:
							if (xpp.getEventType() == XmlPullParser.START_TAG) {
								String type = xpp.getAttributeValue(null, "type");
								if (TextUtils.isEmpty(type)
										|| "text".equalsIgnoreCase(type) || "text/plain".equalsIgnoreCase(type) 
										|| "html".equalsIgnoreCase(type) || "text/html".equalsIgnoreCase(type)) {
									xpp.next();
									while (true) {
										if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) break;
										if (xpp.getEventType() == XmlPullParser.END_TAG
												&& "content".equalsIgnoreCase(xpp.getName()))
											break;
										if (xpp.getEventType() == XmlPullParser.TEXT) {
											item.description += notNullT(xpp.getText());
										}
										xpp.next();
									}
									inTagScope = false;
								}
								else if ("xhtml".equalsIgnoreCase(type) || "text/xhtml".equalsIgnoreCase(type)) {
									// For xhtml content the markup arrives as real elements, so
									// the src of the last img element seen is kept and no text is
									// collected.
									xpp.next();
									while (true) {
										if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) break;
										if (xpp.getEventType() == XmlPullParser.END_TAG
												&& "content".equalsIgnoreCase(xpp.getName()))
											break;
										if (xpp.getEventType() == XmlPullParser.START_TAG
												&& "img".equalsIgnoreCase(xpp.getName())) {
											item.contentImgUrl = notNullT(xpp.getAttributeValue(null, "src"));
										}
										xpp.next();
									}
									inTagScope = false;
								}
								else {
									logIncorrectTag("wait atom: <content>", xpp.getPositionDescription());
								}
							}
							else if ((xpp.getEventType() == XmlPullParser.END_TAG
									&& "content".equalsIgnoreCase(xpp.getName()))
									|| (xpp.isEmptyElementTag() && "content".equalsIgnoreCase(xpp.getName()))) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("wait atom: <content> or </content>", xpp.getPositionDescription());
							}
							break;
						// Mirrors the content case but fills summary and summaryImgUrl, which
						// toRssItem checks after the description and content sources.
						case INTAG_ATOM_SUMMARY:
							if (xpp.getEventType() == XmlPullParser.START_TAG) {
								String type = xpp.getAttributeValue(null, "type");
								if (TextUtils.isEmpty(type)
										|| "text".equalsIgnoreCase(type) || "text/plain".equalsIgnoreCase(type) 
										|| "html".equalsIgnoreCase(type) || "text/html".equalsIgnoreCase(type)) {
									xpp.next();
									while (true) {
										if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) break;
										if (xpp.getEventType() == XmlPullParser.END_TAG
												&& "summary".equalsIgnoreCase(xpp.getName()))
											break;
										if (xpp.getEventType() == XmlPullParser.TEXT) {
											item.summary += notNullT(xpp.getText());
										}
										xpp.next();
									}
									inTagScope = false;
								}
								else if ("xhtml".equalsIgnoreCase(type) || "text/xhtml".equalsIgnoreCase(type)) {
									xpp.next();
									while (true) {
										if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) break;
										if (xpp.getEventType() == XmlPullParser.END_TAG
												&& "summary".equalsIgnoreCase(xpp.getName()))
											break;
										if (xpp.getEventType() == XmlPullParser.START_TAG
												&& "img".equalsIgnoreCase(xpp.getName())) {
											item.summaryImgUrl = notNullT(xpp.getAttributeValue(null, "src"));
										}
										xpp.next();
									}
									inTagScope = false;
								}
								else {
									logIncorrectTag("wait atom: <summary>", xpp.getPositionDescription());
								}
							}
							else if ((xpp.getEventType() == XmlPullParser.END_TAG
									&& "summary".equalsIgnoreCase(xpp.getName()))
									|| (xpp.isEmptyElementTag() && "summary".equalsIgnoreCase(xpp.getName()))) {
								inTagScope = false;
							}
							else {
								logIncorrectTag("wait atom: <summary> or </summary>", xpp.getPositionDescription());
							}
							break;
						default:
							break;
						}
					}
				}
				// Replayed events are handled by the tag-scope switch on the next pass without
				// calling next().
				if (!bSkipNext) {
					eventType = xpp.next();
				}
			}
		} catch (IOException e) {
			LogFactory.get().e(RssChannelParser.class, "Parse rss io error, url : " + rssUrl, e);
		} catch (XmlPullParserException e) {
			LogFactory.get().e(RssChannelParser.class, "Parse rss xml error, url : " + rssUrl, e);
		} catch (Exception e) {
			LogFactory.get().e(RssChannelParser.class, "Parse rss error, url : " + rssUrl, e);
		}
	}
	
	/**
	 * Logs a warning with the expected tag and the parser's position description; parsing
	 * continues.
	 */
	private void logIncorrectTag(String expectedTag, String state) {
		LogFactory.get().w(RssChannelParser.class, "Document problem. Wait " + expectedTag + ", state: " + state);
	}
	
	/**
	 * Null becomes "", and trimming makes whitespace-only TEXT events between tags add nothing.
	 */
	private String notNullT(String str) {
		return str == null ? "" : str.trim();
	}

	/**
	 * Uses the lenient Date(String) parser; text it rejects with IllegalArgumentException yields
	 * the current time instead.
	 */
	@SuppressWarnings("deprecation")
	private Date parseDateOrNow(String value) {
		try {
			return new Date(value);
		} catch (IllegalArgumentException e) {
			return new Date();
		}
	}
	
	/*
	 * Try to catch : ParserConfigurationException, SAXException, IOException
	 */
	public void parseChannel(String xml, String rssUrl, RssChannel channel, int maxItemCount) {
		// Empty xml or empty rssUrl returns without touching the channel.
		try {
			if (TextUtils.isEmpty(xml))
				return;
			if (TextUtils.isEmpty(rssUrl))
				return;
			// getBytes uses the platform default charset.
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Turns off external entity and external DTD loading; a factory that rejects these
			// features still goes on to parse.
			try {
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ignored) {
				// not every parser implementation supports these features
			}
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			Document document = documentBuilder.parse(is);
			Element root = document.getDocumentElement();
			// Searches all descendants and uses the first channel element, so a document with no
			// channel element, such as an Atom feed, adds nothing.
			NodeList channelNodeList = root.getElementsByTagName("channel");
			if (channelNodeList == null || channelNodeList.getLength() <= 0)
				return; // there is no "channel" tag
			Element channelNode = (Element) channelNodeList.item(0);

			// Descendant search in document order: with no channel-level image, an image inside an
			// item would be used.
			NodeList imageNodeList = channelNode
					.getElementsByTagName("image");
			if (imageNodeList != null && imageNodeList.getLength() > 0) {
				Element imageNode = (Element) imageNodeList.item(0);
				NodeList titleNodeList = imageNode
						.getElementsByTagName("title");
				if (titleNodeList != null && titleNodeList.getLength() > 0) {
					String title = titleNodeList.item(0).getTextContent();
					channel.setImageTitle(title);
				} else {
					channel.setImageTitle("");
				}
				NodeList urlNodeList = imageNode
						.getElementsByTagName("url");
				if (urlNodeList != null && urlNodeList.getLength() > 0) {
					String url = urlNodeList.item(0).getTextContent();
					channel.setImageUrl(url);
				} else {
					channel.setImageUrl("");
				}
			} else {
				channel.setImageTitle("");
				channel.setImageUrl("");
			}
			// The first title in document order wins, so a title inside an image element that
			// comes before the channel's own title is picked.
			NodeList titleNodeList = channelNode
					.getElementsByTagName("title");
			if (titleNodeList != null && titleNodeList.getLength() > 0) {
				channel.setChannelTitle(titleNodeList.item(0).getTextContent());
			}
			else {
				channel.setChannelTitle("");
			}
			NodeList linkNodeList = channelNode
					.getElementsByTagName("link");
			if (linkNodeList != null && linkNodeList.getLength() > 0) {
				channel.setChannelLink(linkNodeList.item(0).getTextContent());
			}
			else {
				channel.setChannelLink("");
			}

			NodeList itemList = channelNode
					.getElementsByTagName("item");
			// Processes at most min(maxItemCount, item count) items, e.g. 50 items with a limit of
			// 20 gives 20.
			if (itemList.getLength() > 0) {
				for (int i = 0; i < Math.min(maxItemCount, itemList.getLength()); i++) {
					Element itemNode = (Element) itemList.item(i);

					Element titleElement = (Element) (itemNode
							.getElementsByTagName("title")
							.item(0));

					ArrayList<RssItem.ImageInfo> images = new ArrayList<RssItem.ImageInfo>();
					NodeList imagesArray = itemNode
							.getElementsByTagName("image");
					// Image priority: the url inside the first <image>; else every media:thumbnail
					// that passes the keyword or extension test, so several images are possible;
					// else the first img src in the description.
					if (imagesArray != null && imagesArray.getLength() > 0) {
						Element imageNode = (Element) imagesArray.item(0);
						NodeList urlNodesArray = imageNode
								.getElementsByTagName("url");
						if (urlNodesArray != null
								&& urlNodesArray.getLength() > 0
								&& urlNodesArray.item(0).getFirstChild() != null) {
							String url = urlNodesArray.item(0).getFirstChild()
									.getNodeValue();
							RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
							imageInfo.url = url;
							imageInfo.md5 = URLEncoder.encode(url);
							images.add(imageInfo);
						}
					} else {
						NodeList mediaTnArray = itemNode
								.getElementsByTagName("media:thumbnail");
						if (mediaTnArray != null && mediaTnArray.getLength() > 0) {
							Pattern pattern = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");
							boolean checkKeyword = false;
							NodeList imagesKeyword = itemNode.getElementsByTagName("media:keywords");
							// A first keywords element with text "image" accepts every thumbnail
							// regardless of its URL.
							if (imagesKeyword != null && imagesKeyword.getLength() > 0) {
								Element keyword = (Element) imagesKeyword.item(0);
								if (keyword != null && keyword.getFirstChild() != null) {
									String text = keyword.getFirstChild().getNodeValue();
									if (!TextUtils.isEmpty(text) && text.equalsIgnoreCase("image")) {
										checkKeyword = true;
									}
								}
							}
							for (int mCount = 0; mCount < mediaTnArray.getLength(); mCount++) {
								Element mediaThumbnail = (Element)mediaTnArray.item(mCount);
								String url = mediaThumbnail.getAttribute("url");
								String sWidth = mediaThumbnail.getAttribute("width");
								String sHeight = mediaThumbnail.getAttribute("height");
								String credit = mediaThumbnail.getAttribute("credit");
								if (checkKeyword ||pattern.matcher(url).find()) {
									RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
									imageInfo.url = url;
									imageInfo.md5 = URLEncoder.encode(url);
									if (!TextUtils.isEmpty(sWidth)) {
										// A non-numeric width or height throws here and, through
										// the outer catch, stops processing of the remaining
										// items.
										imageInfo.width = Integer.parseInt(sWidth);
									}
									if (!TextUtils.isEmpty(sHeight)) {
										imageInfo.height = Integer.parseInt(sHeight);
									}
									imageInfo.credit = credit;
									images.add(imageInfo);
								}
							}
						} else {
							Element itemDes = (Element) itemNode
									.getElementsByTagName(
											"description").item(0);
							// Only the description's first child node is read, e.g. the CDATA
							// section or text that comes first.
							if (itemDes != null && itemDes.getFirstChild() != null) {
								String description = itemDes.getFirstChild()
										.getNodeValue();
								Pattern imgRegex = Pattern
										.compile(
												"<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>",
												Pattern.CASE_INSENSITIVE
														| Pattern.MULTILINE);
								Matcher m = imgRegex.matcher(description);
								if (m.find()) {
									String imgTag = m.group();
									Pattern srcRegex = Pattern
											.compile(
													"src\\s*=\\s*\"([^>\"]*)\"",
													Pattern.MULTILINE);
									m = srcRegex.matcher(imgTag);
									if (m.find()) {
										String src = m.group(1);
										RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
										imageInfo.url = src;
										imageInfo.md5 = URLEncoder.encode(src);
										images.add(imageInfo);
									}
								}
							}
						}
					}

					Element pubDateElement = (Element) (itemNode
							.getElementsByTagName("pubDate")
							.item(0));
					Element linkElement = (Element) itemNode
							.getElementsByTagName("link").item(0);
					Element mDescription = (Element) (itemNode
							.getElementsByTagName(
									"description").item(0));
					NodeList sourceNodeList = itemNode.getElementsByTagName("source");
					Element source = null;
					if (sourceNodeList != null)
						source = (Element) sourceNodeList.item(0);
					NodeList guidNodeList = itemNode.getElementsByTagName("guid");
					Element guid = null;
					if (guidNodeList != null)
						guid = (Element) guidNodeList.item(0);
					
					RssItem item = new RssItem();
					// Stores the full feed URL, not the base directory used by the stream path.
					item.setRssUrl(rssUrl);
					LogFactory.get().i("RssChannelParser", "rssurl = " + rssUrl);
					item.setImages(images);
					if (titleElement != null && titleElement.getFirstChild() != null)
						item.setTitle(titleElement.getFirstChild()
								.getNodeValue());
					else
						item.setTitle("");
					// A missing or empty pubDate falls back to the current time.
					if (pubDateElement != null && pubDateElement.getFirstChild() != null)
						item.setPubDate(parseDateOrNow(pubDateElement.getFirstChild()
								.getNodeValue()));
					else
						item.setPubDate(new Date());
					if (source != null && source.getFirstChild() != null)
						item.setSource(source.getFirstChild().getNodeValue());
					else
						item.setSource("");
					if (guid != null && guid.getFirstChild() != null)
						item.setGuid(guid.getFirstChild().getNodeValue());
					else
						item.setGuid("");
					// Only text content counts, so an Atom-style self-closing link yields "".
					if (linkElement != null && linkElement.getFirstChild() != null)
						item.setLink(linkElement.getFirstChild()
								.getNodeValue());
					else
						item.setLink("");

					channel.getItems().add(item);
				}
			}
		} catch (Exception e) {
			// Every failure, including malformed XML, is logged and leaves items added so far in
			// the channel.
			LogFactory.get()
					.e(TickerParser.class,
							"RssChannelParser got error! url = "
									+ (rssUrl == null ? "<null>" : rssUrl), e);
		}
	}
}
