/*
 * Stand-in for the Wireless Messaging API (JSR 120, javax.wireless.messaging), which no package
 * registry serves. API only: just the members GameUtil.sendSms calls. The host has no SMS protocol,
 * so Connector.open("sms://...") fails there and every send fails.
 */
package javax.wireless.messaging;

/**
 * A message sent through a MessageConnection.
 */
public interface Message {
}
