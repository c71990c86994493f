/*
 * Stand-in for the JSR-120 messaging API (javax.wireless.messaging), which no served package
 * holds: only the members that SmsSender calls.
 */
package javax.wireless.messaging;

/**
 * JSR-120 also declares getPayloadText.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
