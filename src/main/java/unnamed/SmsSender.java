/*
 * Sends one text message per purchase on a background thread. The constructor fails at once when
 * the messaging classes are absent. send stores the number and text and starts a thread, and run
 * opens the connection, sends, closes, and always reports the outcome.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a purchase message through the messaging API (JSR-120) on its own thread, and reports
 * the result to the game through setPurchaseResult.
 */
public final class SmsSender implements Runnable {
    public String address;

    private GameLogic game;

    private String number;

    private String text;

    /**
     * Throws ClassNotFoundException when the device has no messaging API.
     */
    public SmsSender(GameLogic game) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.MessageConnection");
        this.game = game;
    }

    /**
     * The third argument is not used by this sender.
     */
    public void send(String number, String text, Object unused) {
        this.number = number;
        this.text = text;
        new Thread(this).start();
    }

    public void run() {
        boolean sent = false;
        MessageConnection connection = null;
        try {
            // address must be set before send; the number is appended to it to form the connection
            // string.
            connection = (MessageConnection) Connector.open(address + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            sent = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        // Reached even when sending or closing failed, so the game gets exactly one result per
        // send, on the sender's thread.
        game.setPurchaseResult(sent);
    }
}
