/*
 * Drives each action into a refusal or a failed connection and checks, through assertFails, that
 * the action fails with the server's message in its description and leaves no Execution Output.
 */
package com.mycompany.bugzilla;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The error paths the actions rest on, against a server with no base path, so that the actions
 * send "//bug..." as they do when Source Path is empty.
 */
public class BugzillaActionErrorsTest extends ActionTestSupport {

    @BeforeClass
    public static void start() throws IOException {
        startServer("");
    }

    @Test
    public void unknownIdsFailWithTheServersMessage() {
        assertFails("Bug 404 does not exist", "BugzillaGetBug", "Id=404");
        assertFails("Attachment 404 does not exist", "BugzillaGetAttachment", "Id=404");
        assertFails("There is no user 'nobody@example.com'", "BugzillaGetUser", "Id=nobody@example.com");
    }

    @Test
    public void refusedInputsFailWithTheServersMessage() {
        assertFails("There is no product named 'Garden'", "BugzillaCreateBug", "Product=Garden", "Component=Cart",
                "Summary=x", "Version=1.0");
        int id = createBug("Cart", "Needs a log");
        assertFails("You must enter the data of the attachment", "BugzillaCreateAttachment", "Id=" + id,
                "Attachment={\"file_name\":\"log.txt\",\"summary\":\"Log\",\"content_type\":\"text/plain\"}");
        assertFails("'BOGUS' is not a valid status", "BugzillaUpdateBug", "Id=" + id, "Bug={\"status\":\"BOGUS\"}");
        // The server refuses any non-empty search criterion whose name is not one of its bug
        // fields.
        assertFails("Bugs cannot be searched by 'colour'", "BugzillaCountBugs", "Parameters=colour=red");
    }

    @Test
    public void wrongPasswordFailsEvenForReads() {
        // The server checks Basic credentials before it routes the call, so a bad password fails
        // even the read-only configuration call.
        assertFails("The login or password you entered is not valid", "BugzillaConfiguration", "password=wrong");
    }

    @Test
    public void noneSendsNoLoginSoReadsWorkAndWritesFail() {
        int id = createBug("Cart", "Read without login");
        // A wrong password sent over Basic would be refused with 401, so this read succeeding
        // shows that no credentials went out.
        output("BugzillaGetBug", "authType=Authentication.NONE", "password=wrong", "Id=" + id);
        // Without a login the server refuses every method but GET, so the comment POST fails.
        assertFails("You must log in", "BugzillaAddComment", "authType=NONE", "Id=" + id, "Comment={\"text\":\"x\"}");
    }

    @Test
    public void serverNotListeningFails() throws IOException {
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, at
        // least for a moment; the connection error's text, taken from the exception's toString,
        // names ConnectException.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        assertFails("ConnectException", "BugzillaConfiguration", "Port=" + port);
    }
}
