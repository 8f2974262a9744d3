/*
 * A concrete PodcastList that adds nothing; its list, paging and ad behaviour are all inherited.
 */
package com.mirabex.tunekast3.models;

public class Podcast extends PodcastList
{
}
