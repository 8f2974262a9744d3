/*
 * Checks that the feed text parses as XML and holds a channel element, then hands the raw text to
 * RssChannelParser to fill a new RssChannel. The channel parser is capped at MAX_ITEM_COUNT items.
 * The DOM built here only serves that check, and the channel parser reads the text again itself.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.RssChannel;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * RSS feeds (the station's ticker and RSS blocks) into an RssChannel, through RssChannelParser.
 */
public class TickerParser extends ModelParser<RssChannel>
{
	/**
	 * Upper bound on the number of items passed to parseChannel.
	 */
	public static final int MAX_ITEM_COUNT = 100;

	public TickerParser()
	{
		super(RssChannel.class);
	}

	@Override
	public RssChannel parseDocument(String text) throws Exception
	{
		// The default source URL used when the caller gives none.
		return parseDocument(text, "http://localhost/rss");
	}

	@Override
	public RssChannel parseDocument(String text, String sourceUrl) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// DefaultHandler ignores errors and warnings, but fatal errors still make parse throw.
		builder.setErrorHandler(new DefaultHandler());
		// Every external entity reads as empty text, so the parse loads nothing from outside the
		// string.
		builder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		Document document = builder.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
		// Well-formed XML without any channel element is rejected here, before a channel is built.
		if (document.getElementsByTagName("channel").getLength() == 0)
		{
			throw new IllegalArgumentException("no RSS channel in the document");
		}
		RssChannel channel = new RssChannel();
		new RssChannelParser().parseChannel(text, sourceUrl, channel, MAX_ITEM_COUNT);
		return channel;
	}
}
