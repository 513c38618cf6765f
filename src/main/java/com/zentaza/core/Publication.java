package com.zentaza.core;

import com.gardenex.utils.StringUtils;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

/*
 * Holding information about publication that are provided by
 * certain API actions and requests
 */
public class Publication implements Serializable 
{
	private static final long serialVersionUID = 1131615417644895703L;
	
	public int id;
	public String title;
	public String webName;
	public String description;
	public float price;
	public String currency;
	public Float rating;
	public String imageUrl;
	public int viewsCount;
	public int pagesCount;
	public int publisherId; //-> publisher of publication
	public String publisherName; //-> publisher of publication
	public int periodicalId; //-> periodical to which this publication belongs to
	public String periodicalName;
	public boolean bought;
	public String password;
	public int preview = 2;
	public int[] previewPages;
	
	public transient boolean alreadyRead; 
	public transient List<Publication> attachments;
	public transient List<Publication> mutations; 
	public transient int mutationsListId; 
	
	public int mutationsAllowed;
	
	//region(ia) code
	public transient int[] regions;
	
	private transient String releaseNumber; 
	
	public void setPreviewPages(String[] previewPages) {
		if(previewPages==null || previewPages.length==0){
			this.previewPages = null;
			return;
		}

		this.previewPages = new int[previewPages.length]; 
		for (int i = 0; i < previewPages.length; i++){
			this.previewPages[i] = Integer.parseInt(previewPages[i]); 
		}
	}
	
	public void setPrice(String priceWithCurrency){
		if(priceWithCurrency == null || priceWithCurrency.length() <= 0){
			this.price = 0;
			this.currency = null;
			return;
		}
		
		String[] parts = priceWithCurrency.split(" ");
		if(parts.length > 0){
			this.price = Float.parseFloat(parts[0]);
		}
		
		if(parts.length > 1){
			this.currency = parts[1];
		}
	}
	
	/**
	 * Helper method to get Publication from old PubListInfo  
	 * @param info
	 */
	public void setFrom(PubListInfo info){		
		if(info == null || info.Id == null){
			return;
		}
		
		this.id = Integer.parseInt(info.Id);
		this.title = (info.Title==null || info.Title.length()==0 ? null : info.Title); 
		this.webName = (info.WebName==null || info.WebName.length()==0 ? null : info.WebName); 
		this.description = (info.Description==null || info.Description.length()==0 ? null : info.Description); 
		this.setPrice(info.Price);
		this.rating = info.Rating;
		this.imageUrl = (info.ImageUrl==null || info.ImageUrl.length()==0 ? null : info.ImageUrl); 
		this.viewsCount = info.Views.length() > 0 ? Integer.parseInt(info.Views) : 0;
		this.pagesCount = info.Pages.length() > 0 ? Integer.parseInt(info.Pages) : 0;
		this.publisherName = (info.Publisher==null || info.Publisher.length()==0 ? null : info.Publisher); 
		this.publisherId = info.PublisherId.length() > 0 ? Integer.parseInt(info.PublisherId) : 0;
		this.periodicalId = Integer.parseInt(info.TitleId);
		this.preview = Integer.parseInt(info.isPreview);
		this.setPreviewPages(info.Previews);
		this.bought = info.Bought.equals("1");
		this.password = (info.Password==null || info.Password.length()==0 ? null : info.Password); 
	}

	public String getReleaseNumber() {
		if (releaseNumber != null) { // release number already cached
			return releaseNumber;
		}

		if(periodicalName == null){
			return title; // title is release number
		}

		String ln = title;

		// get properly formated publication title:

		// replace ampersands
		ln = ln.replace("&amp;", "&");

		// remove specific strings from the beginning of title
		ln = ln
			.replaceAll("(?i)^HN ", "")
			.replaceAll("(?i)^MF DNES Praha ", "")
			.replaceAll("(?i)^LN( Praha)? ", "")
			.replaceAll("(?i)^\u010cMN ", "")
			.replaceAll("(?i)^AFP_", "")
			.replaceAll("(?i)^ST-", "")
			.replaceAll("(?i)^NG[ _]", "");

		// remove periodical title from publication title
		ln = ln.replaceAll("(?i)" + Pattern.quote(periodicalName), "");
		ln = ln.replaceAll("(?i)" + Pattern.quote(StringUtils.unaccent(periodicalName)), "");

		// remove word "denik" or "casopis" from the beginning of periodical title
		String pn = periodicalName.replaceAll("(?i)^(den\u00edk|\u010dasopis)\\s*", "");

		// remove periodical title from publication title
		ln = ln.replace(pn, "");
		if (pn.matches("(?i).* and .*") && ln.contains("&")) {
			String delim = ln.contains(" & ") ? " & " : "&";
			String pn2 = pn.replaceAll("(?i) and ", delim);
			ln = ln.replace(pn2, "");
		}
		if (pn.contains("&") && ln.matches("(?i).* and .*")) {
			String delim = pn.contains(" & ") ? " & " : "&";
			String pn2 = pn.replace(delim, " and ");
			ln = ln.replaceAll("(?i)" + Pattern.quote(pn2), "");
		}
		String pns = pn.replaceAll("\\W+", "\\\\W*");
		ln = ln.replaceAll("(?i)" + pns, "");
		String pns2 = StringUtils.unaccent(pn).replaceAll("\\W+", "\\\\W*");
		ln = ln.replaceAll("(?i)" + pns2, "");

		// replace multiple spaces with single one
		ln = ln.replaceAll("\\s{2,}", " ");

		// remove spaces and dashes from the beginning and the end of string
		ln = ln.replaceAll("^[-\u2013 \u00A0_/,]+", "").replaceAll("[-\u2013 \u00A0_/,]+$", "");

		releaseNumber = ln;
		return releaseNumber;
	}
}
