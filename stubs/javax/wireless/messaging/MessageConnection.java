/*
 * Stand-in for the JSR-120 messaging API (javax.wireless.messaging), which no served package
 * holds: only the members that SmsSender calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR-120 also has receive, listener and segment methods.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
