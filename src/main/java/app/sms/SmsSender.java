package app.sms;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {

	public SmsSender() {
	}

	public void sendText(String number, String text) throws Exception {
		send(number, text);
	}

	private void send(String number, String text) throws Exception {
		String address = new StringBuffer().append("sms://").append(number).toString();
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			conn.send(message);
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}
}
