package com.zentaza.core;

import java.io.Serializable;

/* 
 *  Data class holding parameters for api. Also initialize defualts.
 */
public class ApiParams implements Serializable{
	private static final long serialVersionUID = -3830087106380107929L;

	public String action = Const.ACTION_PUBLICATION_LIST;
	public int categoryId;
	public String categoryLabel;
	public int sectionId; //languageId
	public String sectionLabel;
	public int countryCode; //country Id
	public String countryLabel;
	public String order = "date";
	public String search;
	public String letter = "";
	public String filter = "d"; //filter flag for filterList api method
	public String sideBar = "abc"; //left side sort by: abc / flags / categories
	public Object calTag = 0; //tag of current select item in calcdate
	public long dateFrom;
	public long dateTo;
	public String grouping = "1";
	public int periodicalId;
	public int page;

	/**
	 * Constructor
	 * @param publisherId
	 * @param titleId
	 */
	public ApiParams(String publisherId, int titleId){
		init(publisherId, titleId);
	}
	

	/**
	 * Constructor
	 * @param publisherId
	 * @param titleId
	 * @param action
	 */
	public ApiParams(String publisherId, int titleId, String action){
		init(publisherId, titleId);
		this.action = action;
	}


	/**
	 * Initialize params for the given publisher and periodical.
	 * If its Vodafone publisher then set to the right defaults.
	 * @param publisherId
	 * @param titleId
	 */
	private void init(String publisherId, int titleId) {		
		if(Const.LABEL_VODAFONE.equals(publisherId)){
    		sectionId = 4;
    		countryCode = 58;
		}
    	periodicalId = titleId;
    }
	
}
