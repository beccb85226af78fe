package app.browser;

import app.GameContext;
import app.Renderer;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// ----- SMS ------------------------------------------------------------------------
public final class SmsSender implements Runnable
{
    public SmsSender(final String address, final String text) {

        // remove all useless characters from phone number, keep only the + if given
        final StringBuffer sb = new StringBuffer();
        // With a null address nothing is appended, so the address is only the scheme prefix.
        if (address != null) {
            for (int i = 0; i < address.length(); i++) {
                // Only digits are kept, plus a '+' in first position: "+1 (800) 12-3" becomes
                // "+1800123", while a later '+' is dropped.
                if	(	Character.isDigit(address.charAt(i)) ||
                        (address.charAt(i) == '+' && i == 0)
                ) {
                    sb.append(address.charAt(i));
                }
            }
        }
        this.address = "sms://" + sb.toString();

        this.text = text;
    }

    public final void send() {
        GameContext.runTask(this);
    }

    public final void run() {
        MessageConnection connection = null;

        try {
            // open the connection
            connection = (MessageConnection) Connector.open(address);

            // create message
            final TextMessage textMessage = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            // - set message text
            textMessage.setPayloadText(this.text);
            // finally send the message
            connection.send(textMessage);
            // Reached only when send returns without throwing.
            Renderer.showOverlay("SMS", GameContext.getText(71));

        } catch (Exception e) {
            // An exception from opening, building or sending ends here and shows the failure text
            // instead of propagating.
            Renderer.showOverlay("SMS", GameContext.getText(55));
        }
        finally {
            // close the connection
            GameContext.closeQuietly(connection);
        }
    }

    private String address = null;
    private String text = null;
}
