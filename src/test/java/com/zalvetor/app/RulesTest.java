/*
 * Pins two pure helpers. RepositoryQuery.path builds the repository-list request path from search
 * inputs, and NoticeText.forEvent maps event names to notification text. The expected strings show
 * unlisted field, status, sort and folder values replaced by defaults, page raised to at least 1,
 * and the query trimmed, cut and URL-encoded.
 */
package com.zalvetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The plain rules that the search and notification jobs rest on. */
public class RulesTest {
    /**
     * A folder id in UUID form; appending one character makes it invalid in the third assertion.
     */
    private static final String FOLDER = "0f6a1c2e-0000-4000-8000-000000000001";

    @Test public void repositoryQueryKeepsListedFiltersAndEncodesTheQuery() {
        // Inner spaces become '+', '&' becomes %26 and outer spaces are trimmed; size is 25 in
        // every expected path.
        assertEquals("/api/repository-list?q=travel+%26+hotel&field=reference&status=in_review&sort=oldest&size=25&page=3&folder_id=" + FOLDER,
            RepositoryQuery.path("  travel & hotel ", "reference", "in_review", "oldest", FOLDER, 3));
        // Every argument here is out of range, so all fall back to defaults, page 0 becomes 1, and
        // folder_id is left out.
        assertEquals("/api/repository-list?q=&field=all&status=&sort=relevance&size=25&page=1",
            RepositoryQuery.path(null, "title';--", "deleted", "random", "../etc", 0));
        assertEquals("/api/repository-list?q=&field=all&status=&sort=relevance&size=25&page=1",
            RepositoryQuery.path("", "all", "", "relevance", FOLDER + "0", -4));
    }

    @Test public void repositoryQueryCutsTheQueryTo200CharactersBeforeEncoding() {
        // 250 two-byte characters: cutting by characters keeps 200, and each encodes to the six
        // characters "%C3%A9", so the length is 1200.
        String path = RepositoryQuery.path("é".repeat(250), "all", "", "relevance", "", 1);
        String query = path.substring(path.indexOf("q=") + 2, path.indexOf("&field"));
        assertEquals(200 * 6, query.length());
        assertTrue(query.startsWith("%C3%A9"));
    }

    @Test public void noticeTextNamesKnownEventsAndFallsBackForOthers() {
        assertEquals("A document is awaiting review", NoticeText.forEvent("submitted"));
        assertEquals("Email attachments received for processing", NoticeText.forEvent("email.attachments_received"));
        assertEquals("A workflow task needs reassignment", NoticeText.forEvent("workflow_blocked"));
        // An underscore in place of the dot is not a known name, so the generic text comes back,
        // as it does for an empty name.
        assertEquals("You have an eDossier update", NoticeText.forEvent("email_attachments_received"));
        assertEquals("You have an eDossier update", NoticeText.forEvent(""));
    }
}
