/*
 * Stand-in for the Wireless Messaging API (JSR 120, javax.wireless.messaging), which no package
 * registry serves. API only: just the members GameUtil.sendSms calls. The host has no SMS protocol,
 * so Connector.open("sms://...") fails there and every send fails.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection that sends messages; close() comes from Connection.
 */
public interface MessageConnection extends Connection {

    /**
     * JSR 120 also declares BINARY_MESSAGE, receive and setMessageListener here, which this stub
     * does not.
     */
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
