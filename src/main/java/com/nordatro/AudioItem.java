package com.nordatro;

/**
 * One track of a playlist: a local path or a URL, with its title, description and track type.
 */
public class AudioItem {
	/**
	 * Plain holder; the player shows title, the track-info variants read path.
	 */
	public String title;
	public String description;
	public String path;
	public String url;
	public String type;
}
