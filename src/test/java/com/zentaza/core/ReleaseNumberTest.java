/*
 * Checks that getReleaseNumber strips the periodical name from the title even when it matches only
 * loosely, and that old list info carrying only an Id converts.
 */
package com.zentaza.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReleaseNumberTest {

	@Test
	public void releaseNumberIsTheTitleWithoutItsPeriodical() {
		assertEquals("50/2026", release("Weekly News 50/2026", "Weekly News"));
		assertEquals("50/2026", release("WEEKLY NEWS - 50/2026", "Weekly News"));
		// Without a periodical the title comes back whole.
		assertEquals("Weekly News 50/2026", release("Weekly News 50/2026", null));
		assertEquals("12.3.2026", release("HN 12.3.2026", "Hospodářské noviny"));
		assertEquals("5/2026", release("Denik Sport 5/2026", "Deník Sport"));
		assertEquals("5/2026", release("Sport 5/2026", "Deník Sport"));
		// '&amp;', '&' and 'and' count as the same word, and dashes and underscores as spaces.
		assertEquals("4/2026", release("House &amp; Garden 4/2026", "House and Garden"));
		assertEquals("4/2026", release("House and Garden 4/2026", "House & Garden"));
		assertEquals("4/2026", release("House-Garden_4/2026", "House Garden"));
	}

	@Test
	public void oldInfoWithoutViewsOrPagesConverts() {
		PubListInfo info = new PubListInfo();
		info.Id = "7";
		Publication publication = new Publication();
		publication.setFrom(info);
		assertEquals(7, publication.id);
		// An info with no pages gives a count of 0 rather than failing.
		assertEquals(0, publication.pagesCount);
	}

	private static String release(String title, String periodical) {
		Publication publication = new Publication();
		publication.title = title;
		publication.periodicalName = periodical;
		return publication.getReleaseNumber();
	}
}
