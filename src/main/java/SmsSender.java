/*
 * Sends one text message per order: sendOrder builds a payload from a code chosen by cmdID plus
 * RPGMIDlet.palNum, and returns whether sending succeeded. getInstance creates a shared instance
 * lazily, but each constructor call replaces it.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {
	
	String payload = "";
	String address = "";
	private static SmsSender instance;

	public SmsSender() {
		instance = this;
	}

	public static SmsSender getInstance() {
		if(instance == null) instance = new SmsSender();
		return instance;
	}
	
	public boolean sendOrder(int cmdID) {
		// cmdID must be 0 to 6; any other value throws before the try block.
		String[] shortKey = new String[] {"05","01","03","07","04","06","02"};
		address = "10660001";
		payload = "YOUR_SERVICE_CODE"+shortKey[cmdID]+RPGMIDlet.palNum;
		MessageConnection mc = null;
		try {
			String rec = "sms://"+address;
			mc = (MessageConnection)Connector.open(rec);
			TextMessage smsObj = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
			smsObj.setAddress(rec);
			smsObj.setPayloadText(payload);
			mc.send(smsObj);
			mc.close();
			return true;
		} catch (Exception ex) {
			// mc stays null if open itself failed.
			if(mc != null)
				try {
					mc.close();
				} catch(Exception e) {}
				
			return false;
		}
	}
}
