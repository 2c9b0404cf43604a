package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS on its own thread: the recipients and text that setMessage stored; a null number
 * ends with the failure status.
 */
final class BackgroundTask extends Thread {

        private final MainController owner;
        private MessageConnection connection;

        private String phoneNumber;
        private String text;

        BackgroundTask(final MainController owner) {
            this.owner = owner;
            // These are read once here, so later changes to the statics don't alter a task that
            // already exists.
            this.phoneNumber = MainController.recipients;
            this.text = MainController.messageText;
        }

        @Override
        public final void run() {
            try {
                if (this.phoneNumber.length() == 11 && this.phoneNumber.charAt(0) == '1') {
                    this.phoneNumber = "86" + this.phoneNumber;
                }

                final String address = "sms://+" + this.phoneNumber;
                MainController.log("address:" + address);
                this.connection = (MessageConnection) Connector.open(address);
                final TextMessage message = (TextMessage) this.connection.newMessage("text");
                message.setAddress(address);
                message.setPayloadText(this.text);
                this.connection.send(message);
                this.connection.close();
                this.connection = null;
            } catch (Exception e) {
                // The inner catch absorbs any failure of this close, including the case where open
                // never returned a connection.
                try {
                    this.connection.close();
                    this.connection = null;
                } catch (Exception ignored) {
                }
                e.printStackTrace();
                this.owner.showStatus(1, "信息未发送!", 20);
                return;
            }

            this.owner.showStatus(1, "信息已发送!", 20);
        }
}
