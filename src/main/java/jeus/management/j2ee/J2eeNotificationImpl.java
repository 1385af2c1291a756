package jeus.management.j2ee;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * The notification server MBeans send: its source is the sender's object name.
 */
public class J2eeNotificationImpl extends Notification {
	public static final String NOTIFICIATION_CLASS_NAME = J2eeNotificationImpl.class.getName();

	public J2eeNotificationImpl(String type, ObjectName source, long sequenceNumber, String message, Object userData) {
		super(type, source, sequenceNumber, System.currentTimeMillis(), message);
		setUserData(userData);
	}
}
