/*
 * Maps a notification event type to a short fixed English sentence for display, returning a
 * generic update message for any type not listed.
 */
package com.zalvetor.app;

/** Converts backend notification event identifiers into concise mobile text. */
final class NoticeText {
    private NoticeText() {}

    /**
     * A switch on a String throws NullPointerException when given null, so callers must pass a
     * non-null type.
     */
    static String forEvent(String eventType) {
        switch (eventType) {
            case "submitted": return "A document is awaiting review";
            case "returned": return "Your document was returned for correction";
            case "approval_required": return "A document needs final approval";
            case "published": return "Your document was published";
            // Cases match the whole string exactly, including the dot, with no prefix matching.
            case "email.attachments_received": return "Email attachments received for processing";
            case "ocr_completed": return "Document OCR and indexing completed";
            case "ocr_failed": return "Document processing needs attention";
            case "ocr_review_required": return "Document extraction needs verification";
            case "retention_due": return "A record is due for retention review";
            case "retention_reminder": return "A record is approaching retention review";
            case "governance_review_required": return "A records request needs your decision";
            case "workflow_assigned": return "A workflow task needs your decision";
            case "workflow_reminder": return "A workflow task is approaching its deadline";
            case "workflow_escalated": return "An overdue workflow task needs attention";
            case "workflow_blocked": return "A workflow task needs reassignment";
            // Any unlisted event type gets this generic line instead of an error.
            default: return "You have an eDossier update";
        }
    }
}
