/*
 * Registry of parsers keyed by model class. The constructor registers four dedicated parsers. For
 * any other class, getParser creates a generic ModelParser on the first request and reuses it
 * afterwards.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * The parser of each model: the JSON station documents, RSS feeds (RssChannel) and the models passed in intents.
 */
@Singleton
public class ParserFactory
{
	private final Map<Class<?>, ModelParser<?>> parsers = new HashMap<Class<?>, ModelParser<?>>();

	public ParserFactory()
	{
		register(new DownloadItemParser());
		register(new AdInterstitialDataParser());
		register(new UploadAudioResultParser());
		register(new TickerParser());
	}

	private void register(ModelParser<?> parser)
	{
		// Keyed by the class the parser reports, so a later parser for the same class replaces the
		// earlier one.
		parsers.put(parser.getModelClass(), parser);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> ModelParser<T> getParser(Class<T> modelClass)
	{
		// The unchecked cast holds because every entry is stored under its own parser's model
		// class.
		ModelParser<T> parser = (ModelParser<T>) parsers.get(modelClass);
		if (parser == null)
		{
			parser = new ModelParser<T>(modelClass);
			parsers.put(modelClass, parser);
		}
		return parser;
	}
}
