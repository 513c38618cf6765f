/*
 * Tests the cache of purchased publications, which joins pages of results fetched per title id,
 * marks a list complete on a null page and keeps one title at a time.
 */
package com.zentaza.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentaza.core.Publication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cz.ixvoza.app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {

	private final LibraryData data = LibraryData.getInstance();

	@After
	public void tearDown() throws Exception {
		// LibraryData is a shared instance, so it is reset to keep one test's lists from reaching
		// the next.
		TestSupport.resetSingletons();
	}

	@Test
	public void pagesJoinInOrderAndANullPageEndsTheList() {
		assertNull(data.getPurchased(0));
		data.setPurchased(0, 1, page(1, 2));
		// Page 3 arrives before page 2 and is dropped, as it does not follow the list's end.
		data.setPurchased(0, 3, page(9));
		assertEquals(List.of(1, 2), ids(0));
		data.setPurchased(0, 2, page(3));
		// Setting an earlier page again replaces its items in place.
		data.setPurchased(0, 1, page(4, 5));
		assertEquals(List.of(4, 5, 3), ids(0));
		assertFalse(data.isPurchasedAll(0));
		// A null page after the last marks the list complete without changing it.
		data.setPurchased(0, 3, null);
		assertTrue(data.isPurchasedAll(0));
		assertEquals(List.of(4, 5, 3), ids(0));
		// A null at an earlier page cuts off everything from that page on.
		data.setPurchased(0, 2, null);
		assertEquals(List.of(4, 5), ids(0));
	}

	@Test
	public void onePeriodicalListIsKeptAndAnotherPeriodicalStartsAnew() {
		data.setPurchased(1, 1, page(11, 12));
		data.setPurchased(1, 2, page(13));
		data.setPurchased(1, 3, null);
		assertEquals(List.of(11, 12, 13), ids(1));
		assertTrue(data.isPurchasedAll(1));
		assertNull(data.getPurchased(2));
		assertFalse(data.isPurchasedAll(2));
		// Storing a page for title 0 discards title 1's list.
		data.setPurchased(0, 1, page(1));
		assertNull(data.getPurchased(1));
		data.setPurchased(3, 1, page(31));
		assertEquals(List.of(31), ids(3));
		assertFalse(data.isPurchasedAll(3));
	}

	private List<Integer> ids(int titleId) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Publication publication : data.getPurchased(titleId)) {
			ids.add(publication.id);
		}
		return ids;
	}

	private static List<Publication> page(int... ids) {
		List<Publication> page = new ArrayList<Publication>();
		for (int id : ids) {
			Publication publication = new Publication();
			publication.id = id;
			page.add(publication);
		}
		return page;
	}
}
