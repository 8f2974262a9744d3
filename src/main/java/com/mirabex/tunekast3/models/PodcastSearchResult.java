/*
 * A concrete PodcastList that adds nothing; its list, paging and ad handling are all inherited.
 */
package com.mirabex.tunekast3.models;

public class PodcastSearchResult extends PodcastList
{
}
