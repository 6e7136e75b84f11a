/*
 * Each test runs actions through output, which also asserts that they succeeded, and most read the
 * result back with a second action instead of trusting the first one's answer. The server's state
 * lasts for the whole class, so bugs made by other tests are present. Tests that search or count
 * therefore use a component or summary no other test uses, and every bug and attachment id comes
 * from a create call.
 */
package com.mycompany.bugzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test per action: each runs against a server under the base path "rest" and checks that the
 * Execution Output holds what the server computed from the test's input.
 */
public class BugzillaActionsTest extends ActionTestSupport {

    @BeforeClass
    public static void start() throws IOException {
        startServer("rest");
    }

    @Test
    public void configurationListsProductsAndFieldValues() {
        // The configuration is copied from bugzilla-data.json, so these checks expect its first
        // product and its first status.
        JSONObject configuration = output("BugzillaConfiguration");
        assertEquals("WebShop", configuration.getJSONArray("products").getJSONObject(0).getString("name"));
        assertEquals("NEW", configuration.getJSONArray("statuses").getString(0));
    }

    @Test
    public void createBugSendsEveryField() {
        // A non-empty Comments value becomes the bug's first comment, because the server passes it
        // to addComment when it creates the bug.
        int id = output("BugzillaCreateBug", "Product=Mobile App", "Component=Login", "Summary=Login hangs",
                "Version=unspecified", "Comments=Seen on every start", "Priority=Highest", "Severity=critical").getInt("id");
        JSONObject bug = output("BugzillaGetBug", "Id=" + id);
        // Joining the five fields into one string checks them all at once, and a failure shows
        // every value together.
        assertEquals("Mobile App/Login/unspecified/Highest/critical", bug.getString("product") + "/"
                + bug.getString("component") + "/" + bug.getString("version") + "/" + bug.getString("priority") + "/"
                + bug.getString("severity"));
        assertEquals("Seen on every start", output("BugzillaListComments", "Id=" + id)
                .getJSONArray("comments").getJSONObject(0).getString("text"));
    }

    @Test
    public void getBugReadsTheBugById() {
        int id = createBug("Cart", "Cart loses items");
        JSONObject bug = output("BugzillaGetBug", "Id=" + id);
        assertEquals(id, bug.getInt("id"));
        assertEquals("Cart loses items", bug.getString("summary"));
        // The creator is the login sent over Basic, which run defaults to the admin user.
        assertEquals("admin@example.com", bug.getString("creator"));
    }

    @Test
    public void listBugsKeepsOnlyMatchingBugs() {
        createBug("Checkout", "Total shows 0 with coupon");
        createBug("Checkout", "Total shows 0 without coupon");
        // Bugs made by createBug take the first listed priority and severity and the first status,
        // so the criteria must match those. Search needs each non-empty criterion to equal the
        // bug's field exactly, so "Total shows 0 without coupon" is left out even though it begins
        // with the wanted summary.
        JSONArray bugs = output("BugzillaListBugs", "Product=WebShop", "Component=Checkout", "Priority=Normal",
                "Severity=normal", "Parameters=summary=Total shows 0 with coupon&status=NEW").getJSONArray("bugs");
        assertEquals(1, bugs.length());
        assertEquals("Total shows 0 with coupon", bugs.getJSONObject(0).getString("summary"));
    }

    @Test
    public void countBugsCountsWhatListBugsLists() {
        createBug("Cart", "Counted");
        createBug("Cart", "Counted");
        createBug("Cart", "Not counted");
        // The same criteria go to both actions: two of the three Cart bugs have the summary
        // "Counted" exactly, so both actions must report 2.
        String[] criteria = {"Product=WebShop", "Component=Cart", "Priority=Normal", "Severity=normal",
            "Parameters=summary=Counted"};
        assertEquals(2, output("BugzillaListBugs", criteria).getJSONArray("bugs").length());
        assertEquals(2, output("BugzillaCountBugs", criteria).getInt("count"));
    }

    @Test
    public void updateBugChangesTheBug() {
        int id = createBug("Cart", "Wrong currency");
        // A new bug starts with the first listed status, NEW, so the single change removes NEW;
        // apply records only fields whose value really changes.
        JSONArray changes = output("BugzillaUpdateBug", "Id=" + id, "Bug={\"status\":\"ASSIGNED\"}").getJSONArray("changes");
        assertEquals("NEW", changes.getJSONObject(0).getString("removed"));
        assertEquals("ASSIGNED", output("BugzillaGetBug", "Id=" + id).getString("status"));
    }

    @Test
    public void bugHistoryShowsTheUpdate() {
        int id = createBug("Cart", "Rounding error");
        output("BugzillaUpdateBug", "user=dev@example.com", "password=dev-pass", "Id=" + id,
                "Bug={\"status\":\"RESOLVED\",\"resolution\":\"FIXED\"}");
        JSONObject entry = output("BugzillaBugHistory", "Id=" + id).getJSONArray("history").getJSONObject(0);
        assertEquals("dev@example.com", entry.getString("who"));
        assertEquals(2, entry.getJSONArray("changes").length());
        assertTrue(entry.getJSONArray("changes").toString().contains("\"added\":\"RESOLVED\""));
    }

    @Test
    public void addCommentPostsTheComment() {
        int id = createBug("Cart", "Cannot remove item");
        // Comment ids are numbered across all bugs (list size + 1), not per bug, so the test
        // compares the returned id instead of a fixed number.
        int commentId = output("BugzillaAddComment", "Id=" + id, "Comment={\"text\":\"Also on mobile\"}").getInt("id");
        JSONObject comment = output("BugzillaListComments", "Id=" + id).getJSONArray("comments").getJSONObject(0);
        assertEquals(commentId, comment.getInt("id"));
        assertEquals("Also on mobile", comment.getString("text"));
    }

    @Test
    public void listCommentsListsTheBugsCommentsOldestFirst() {
        int id = createBug("Cart", "Slow cart");
        output("BugzillaAddComment", "Id=" + id, "Comment={\"text\":\"first\"}");
        output("BugzillaAddComment", "Id=" + id, "Comment={\"text\":\"second\"}");
        // A second bug created afterwards checks that only this bug's comments come back; they
        // stay in the order they were added, so "second" is at index 1.
        createBug("Cart", "Another bug");
        JSONArray comments = output("BugzillaListComments", "Id=" + id).getJSONArray("comments");
        assertEquals(2, comments.length());
        assertEquals("second", comments.getJSONObject(1).getString("text"));
    }

    @Test
    public void createAttachmentStoresTheData() {
        int id = createBug("Cart", "Crash on checkout");
        int attachmentId = output("BugzillaCreateAttachment", "Id=" + id, attachment("trace.txt")).getInt("id");
        JSONObject attachment = output("BugzillaGetAttachment", "Id=" + attachmentId);
        assertEquals(id, attachment.getInt("bug_id"));
        // The size is the length of the decoded bytes, not the 16 characters of the base64 text.
        assertEquals(11, attachment.getInt("size"));
    }

    @Test
    public void listAttachmentsListsTheBugsAttachmentsWithoutData() {
        int id = createBug("Cart", "Broken images");
        output("BugzillaCreateAttachment", "Id=" + id, attachment("one.png"));
        output("BugzillaCreateAttachment", "Id=" + id, attachment("two.png"));
        JSONArray attachments = output("BugzillaListAttachments", "Id=" + id).getJSONArray("attachments");
        assertEquals(2, attachments.length());
        assertEquals("two.png", attachments.getJSONObject(1).getString("file_name"));
        // The list shows each attachment with only the server's listed attachment fields, which
        // leave out data.
        assertFalse(attachments.getJSONObject(0).has("data"));
    }

    @Test
    public void getAttachmentReadsTheAttachmentById() {
        int id = createBug("Cart", "Layout broken");
        int attachmentId = output("BugzillaCreateAttachment", "Id=" + id, attachment("shot.png")).getInt("id");
        JSONObject attachment = output("BugzillaGetAttachment", "Id=" + attachmentId);
        assertEquals("shot.png", attachment.getString("file_name"));
        // The server stores the decoded bytes and encodes them again, so this canonical base64
        // text comes back unchanged.
        assertEquals("aGVsbG8gd29ybGQ=", attachment.getString("data"));
    }

    @Test
    public void updateAttachmentChangesTheAttachment() {
        int id = createBug("Cart", "Old screenshot");
        int attachmentId = output("BugzillaCreateAttachment", "Id=" + id, attachment("old.png")).getInt("id");
        // is_obsolete is sent as a JSON boolean, because the server reads that field with
        // getBoolean.
        output("BugzillaUpdateAttachment", "Id=" + attachmentId, "Attachment={\"is_obsolete\":true}");
        assertTrue(output("BugzillaGetAttachment", "Id=" + attachmentId).getBoolean("is_obsolete"));
    }

    @Test
    public void getUserReadsTheUserByLogin() {
        JSONObject user = output("BugzillaGetUser", "Id=dev@example.com");
        assertEquals(2, user.getInt("id"));
        assertEquals("Dan Developer", user.getString("real_name"));
    }

    @Test
    public void listUsersKeepsThoseMatchingTheCriteria() {
        JSONArray users = output("BugzillaListUsers", "Criteria=?match=ADM").getJSONArray("users");
        assertEquals(1, users.length());
        assertEquals("admin@example.com", users.getJSONObject(0).getString("name"));
    }

    /**
     * Builds the Attachment parameter with a fixed summary, content type and base64 data; the file
     * name goes in unescaped, so it must hold no quote or backslash.
     */
    private static String attachment(String fileName) {
        return "Attachment={\"file_name\":\"" + fileName + "\",\"summary\":\"A file\",\"content_type\":\"image/png\","
                + "\"data\":\"aGVsbG8gd29ybGQ=\"}";
    }
}
