/*
 * Stand-in for the carrier's SMS billing: MicroEmulator opens "sms://" addresses through this
 * class. A send is refused as unpaid, unless a test has called answerPaid(true).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static boolean paid;

    /** The messages this stand-in accepted, one "address text" line each. */
    public static final StringBuffer sent = new StringBuffer();

    private String address;

    /** For tests only: makes the following sends succeed (true) or be refused (false). */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    /**
     * The type argument is ignored and a text message always comes back, whereas JSR-120 returns a
     * BinaryMessage for "binary" and throws IllegalArgumentException for unknown types.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            String text;

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String toString() {
                return text;
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
        sent.append(address).append(' ').append(message).append('\n');
    }

    public void close() {
    }
}
