package com.zentaza.viewer;

/**
 * A bookmark or note of a publication, kept by DbHandler. page is the printed page number.
 */
public class Note
{
	long id;
	final int publicationId;
	final String type;
	private final int page;
	private String metaName;
	private String metaValue;

	public Note(int publicationId, String type, int page, String metaName, String metaValue)
	{
		this.publicationId = publicationId;
		this.type = type;
		this.page = page;
		this.metaName = metaName;
		this.metaValue = metaValue;
	}

	public int getPage()
	{
		return page;
	}

	public String getMetaName()
	{
		return metaName;
	}

	public void setMetaName(String metaName)
	{
		this.metaName = metaName;
	}

	public String getMetaValue()
	{
		return metaValue;
	}

	public void setMetaValue(String metaValue)
	{
		this.metaValue = metaValue;
	}
}
