package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS radio (a device): MicroEmulator opens sms:// addresses with this
 * class, found before microemu-jsr-120's own on the class path. It records each message it is
 * asked to send, as "address text", and refuses an address that holds no number.
 */
public class Connection implements MessageConnection, ClosedConnection {
  public static final Vector sent = new Vector();
  private String address;

  public javax.microedition.io.Connection open(String name) throws IOException {
    address = name;
    return this;
  }

  public Message newMessage(String type) {
    return newMessage(type, address);
  }

  public Message newMessage(String type, String to) {
    final String[] fields = {to, null};
    return new TextMessage() {
      public String getAddress() { return fields[0]; }
      public void setAddress(String a) { fields[0] = a; }
      public Date getTimestamp() { return new Date(); }
      public String getPayloadText() { return fields[1]; }
      public void setPayloadText(String t) { fields[1] = t; }
    };
  }

  public int numberOfSegments(Message message) {
    return 1;
  }

  /**
   * This stub always throws, where a real MessageConnection blocks until a message arrives.
   */
  public Message receive() throws IOException {
    throw new IOException("the SMS stand-in receives nothing");
  }

  public void send(Message message) throws IOException {
    String to = message.getAddress();
    if (to == null || !to.substring(to.indexOf("//") + 2).matches(".*[0-9].*")) {
      throw new IOException("no number in " + to);
    }
    sent.addElement(to + " " + ((TextMessage) message).getPayloadText());
    System.out.println("SMS stand-in sent to " + to);
  }

  public void setMessageListener(MessageListener listener) {
  }

  public void close() {
  }
}
