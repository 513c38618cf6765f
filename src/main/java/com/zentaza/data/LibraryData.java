/*
 * Stores purchased publications page by page, so a list built from paged server responses can be
 * read back as one flattened list, and keeps publication records by ID. Each page call appends a
 * page, replaces one, or with null marks the list complete and drops later pages. Every change
 * clears the flattened copy, which getPurchased rebuilds on demand.
 */
package com.zentaza.data;

import com.zentaza.core.Publication;
import com.gardenex.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide cache of purchased lists and publication details, filled by ZentazaApi. Only one
 * single-periodical list is kept, tied to purchasedPeriodicalId.
 */
public class LibraryData {

	private static LibraryData instance = null;

	private PublicationsList purchasedPeriodicals = new PublicationsList();
	private PublicationsList purchasedPeriodical = new PublicationsList();
	private int purchasedPeriodicalId;
	private HashMap<Integer, Publication> details = new HashMap<Integer, Publication>();
	private HashMap<Integer, Publication> incompleteDetails = new HashMap<Integer, Publication>();
	
	public static LibraryData getInstance()	{
		if (instance == null) {
			instance = new LibraryData();
		}
		return instance;
	}

	private LibraryData() {		
	}	
	

	public void setPurchased(int titleId, int page, List<Publication> publications) {
		// Callers pass 1-based pages: with two pages stored, page 3 becomes index 2 and is
		// appended, while page 4 (index 3) would leave a gap and is only logged.
		page--; // page index starts from 0
		
		// Switching to another periodical discards the previous one's pages.
		if (titleId > 0 && titleId != purchasedPeriodicalId) {
			purchasedPeriodical = new PublicationsList();
		}
		PublicationsList list = (titleId > 0) ? purchasedPeriodical : purchasedPeriodicals;
		purchasedPeriodicalId = titleId;
		
		if (page > list.purchasedPages.size()) {
			Log.warning("Trying to insert wrong page to purchased publications");
		
		} else if (publications == null) {
			// A null page means the server had no more items: pages from this index on are removed
			// and their sizes subtracted from the count.
			list.purchasedAll = true;
			
			if (page < list.purchasedPages.size()) {
				for (int i = list.purchasedPages.size()-1; i >= page; i--) {
					list.purchasedCount -= list.purchasedPages.get(i).size();
					list.purchasedPages.remove(i);
				}
				list.purchased = null;
			}
			
		} else {
			if (page < list.purchasedPages.size()) {
				list.purchasedCount -= list.purchasedPages.get(page).size();
				list.purchasedPages.set(page, publications);
				list.purchasedCount += publications.size();
			
			} else {
				list.purchasedPages.add(publications);
				list.purchasedCount += publications.size();
				list.purchasedAll = false;
			}
			list.purchased = null;
			for (Publication publication : publications) {
				// List entries serve as fallback details until a full detail is stored through
				// setDetail.
				incompleteDetails.put(publication.id, publication);	
			}
		}
	}
	
	public List<Publication> getPurchased(int titleId) {
		if (titleId > 0 && titleId != purchasedPeriodicalId) {
			return null;
		} else {
			PublicationsList list = (titleId > 0) ? purchasedPeriodical : purchasedPeriodicals;
			if (list.purchased == null) {
				// Built lazily with purchasedCount as capacity and reused until the next
				// setPurchased call.
				list.purchased = new ArrayList<Publication>(list.purchasedCount);
				for (List<Publication> page : list.purchasedPages) {
					if (page == null) {
						break;
					} else {
						list.purchased.addAll(page);
					}
				}
			}
			// An empty list is reported as null.
			return !list.purchased.isEmpty() ? list.purchased : null;
		}
	}

	public boolean isPurchasedAll(int titleId) {
		if (titleId > 0 && titleId != purchasedPeriodicalId) {
			return false;
		} else {
			PublicationsList list = (titleId > 0) ? purchasedPeriodical : purchasedPeriodicals;
			return list.purchasedAll;
		}
	}


	public void clear() {
		purchasedPeriodicals = new PublicationsList();
		purchasedPeriodical = new PublicationsList();
		details.clear();
		incompleteDetails.clear();
	}

	public void setDetail(Publication publication) {
		details.put(publication.id, publication);
	}

	public Publication getFullOrIncompleteDetail(int id) {
		Publication publication = details.get(id);
		if (publication == null) {
			publication = incompleteDetails.get(id);
		}
		return publication;
	}

	public boolean hasDetail(int id) {
		return details.containsKey(id);
	}
	
	/**
	 * purchasedPages holds the 0-based pages, purchasedCount their total size, purchased the
	 * flattened cache, and purchasedAll whether the last page call had no items.
	 */
	class PublicationsList {
		public ArrayList<Publication> purchased;
		public int purchasedCount;
		public ArrayList<List<Publication>> purchasedPages = new ArrayList<List<Publication>>();
		public boolean purchasedAll;
	}
}
