/*
 * Turns the search screen's filters into a relative path for the repository list, with a fixed
 * page size of 25.
 */
package com.zalvetor.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Builds the repository API path from whitelisted and encoded filter values. */
final class RepositoryQuery {
    private RepositoryQuery() {}

    /**
     * Text is trimmed and cut to 200 characters before encoding. Unknown or null field, status and
     * sort values fall back to all, empty and relevance, and pages below 1 become 1.
     */
    static String path(String query, String field, String status, String sort, String folder, int page) {
        String safeQuery = query == null ? "" : query.trim();
        if (safeQuery.length() > 200) safeQuery = safeQuery.substring(0, 200);
        String safeField = oneOf(field, "all", "name", "reference", "creator", "type") ? field : "all";
        String safeStatus = oneOf(status, "", "draft", "returned", "in_review", "published") ? status : "";
        String safeSort = oneOf(sort, "relevance", "newest", "oldest") ? sort : "relevance";
        // The folder filter is added only for a 36-character string of hex digits and hyphens.
        String folderFilter = folder != null && folder.matches("[0-9a-fA-F-]{36}") ? "&folder_id=" + folder : "";

        return "/api/repository-list?q=" + encode(safeQuery)
            + "&field=" + safeField
            + "&status=" + safeStatus
            + "&sort=" + safeSort
            + "&size=25&page=" + Math.max(1, page)
            + folderFilter;
    }

    private static boolean oneOf(String value, String... allowed) {
        for (String item : allowed) if (item.equals(value)) return true;
        return false;
    }

    /**
     * Cannot fail in practice, since every Java runtime supports UTF-8; spaces become plus signs.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new AssertionError(error);
        }
    }
}
