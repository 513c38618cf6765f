/*
 * Older all-string record of one publication, kept for conversion only. Publication.setFrom parses
 * its numeric strings into ints and floats, and treats Bought as "1" for bought. Empty text fields
 * become null there.
 */
package com.zentaza.core;

import java.io.Serializable;

/*
 * Holding information about publication that are provided by
 * certain API actions and requests
 */
@Deprecated 
public class PubListInfo implements Serializable {
    
	private static final long serialVersionUID = 1131615417644895702L;
	/**
	 * The non-null defaults let setFrom call length() and equals() on Views, Pages, PublisherId
	 * and Bought without a null check.
	 */
	public String Id = "";
    public String Title = "";
    public String WebName = "";
    public String Publisher = "";
    public String PublisherId = "";
    public String Description = "";
    public String Price = "";
    public Float Rating  = 0.0f;
    public String ImageUrl = "";
    public String Views = "";
    public String Pages = "";
    public String TitleId = "0";
    public String Bought = "0";
    public String Password = "";
    public String []Previews = null;
    public String isPreview = "2";
}
