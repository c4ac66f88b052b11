/*
 * One track's details as public strings, filled from the database or by callers; only the full
 * constructor turns a null kbs into "320 kbs".
 */
package com.weltalio.nickstery.weltalio;

public class AudioListItem {
	
	public String author;
    public String kbs;
    public String trackName;
    public String duration;
    public String photo;
    public String id;
    public String url;
    public String lyrics_id;
	
	public AudioListItem()
	{
		
	}

	/**
	 * Arguments come in a different order from the fields; photo stays null.
	 */
	public AudioListItem(String author, String kbs, String trackName, String duration, String id, String url, String lyrics_id)
	{
        this.url = url;
        this.author = author;

        if(kbs != null)
        {
            this.kbs = kbs;
        }
        else
        {
            this.kbs = "320 kbs";
        }

        this.trackName = trackName;
        this.duration = duration;
        this.id = id;
        this.lyrics_id = lyrics_id;
	}
}
