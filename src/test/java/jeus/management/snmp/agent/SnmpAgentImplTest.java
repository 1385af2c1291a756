/*
 * Checks that the SNMP agent answers a GET only for MBeans of the server it was built for. Two
 * MBeans with the same name, one under JMXManager s1 and one under s2, are registered in the
 * shared static MBean server. The agent is started for s1 on a free UDP port, and an SNMP4J v2c
 * client asks it for four variables under the base OID. The static mBeanServer field is set back
 * to null in finally, so later tests don't see this server.
 */
package jeus.management.snmp.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramSocket;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import jeus.management.snmp.util.SnmpConstant;
import jeus.util.properties.JeusJMXPropertyValues;

class SnmpAgentImplTest {
	/**
	 * Standard MBean interface: its name is the implementation class name plus MBean, which lets
	 * registerMBean accept Counter and expose one read-only attribute, Count.
	 */
	public interface CounterMBean {
		int getCount();
	}

	public static class Counter implements CounterMBean {
		public int getCount() {
			return 42;
		}
	}

	@Test
	void answersGetForTheServersMBeans() throws Exception {
		JeusJMXPropertyValues.mBeanServer = MBeanServerFactory.newMBeanServer();
		JeusJMXPropertyValues.mBeanServer.registerMBean(new Counter(), new ObjectName("JEUS:j2eeType=JeusService,JMXManager=s1,name=c"));
		JeusJMXPropertyValues.mBeanServer.registerMBean(new Counter(), new ObjectName("JEUS:j2eeType=JeusService,JMXManager=s2,name=c"));
		int port;
		// Binding port 0 makes the system pick a free UDP port; the socket is closed again so the
		// agent can bind that number itself.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		SnmpAgentImpl agent = new SnmpAgentImpl(port, null, "s1");
		agent.start();
		Snmp client = new Snmp(new DefaultUdpTransportMapping());
		try {
			client.listen();
			CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(5000);
			PDU pdu = new PDU();
			pdu.setType(PDU.GET);
			// As the assertions read them: 1.1 is the first MBean's name, 2.1.1 its first
			// attribute's name and 3.1.1 that attribute's value. 1.2 asks for a second MBean,
			// which the agent doesn't have, because the s2 MBean belongs to another server.
			pdu.add(new VariableBinding(new OID(SnmpConstant.BASE_OID).append("1.1")));
			pdu.add(new VariableBinding(new OID(SnmpConstant.BASE_OID).append("2.1.1")));
			pdu.add(new VariableBinding(new OID(SnmpConstant.BASE_OID).append("3.1.1")));
			pdu.add(new VariableBinding(new OID(SnmpConstant.BASE_OID).append("1.2")));
			ResponseEvent<UdpAddress> event = client.send(pdu, target);
			PDU response = event.getResponse();
			// The expected name lists its keys as JMXManager, j2eeType, name, not in the order
			// used at registration, so the agent answers with the canonical form.
			assertEquals("JEUS:JMXManager=s1,j2eeType=JeusService,name=c", response.get(0).getVariable().toString());
			assertEquals("Count", response.get(1).getVariable().toString());
			assertEquals(42, response.get(2).getVariable().toInt());
			// A v2c GET for an instance that doesn't exist puts noSuchInstance in that one binding
			// while the other three still carry values.
			assertEquals(Null.noSuchInstance, response.get(3).getVariable());
		} finally {
			client.close();
			agent.stop();
			JeusJMXPropertyValues.mBeanServer = null;
		}
	}
}
