/*
 * Rewrites a domain XML file in place from system properties: its path, a server name, a node name
 * and group-communication settings. The file is unmarshalled with JAXB, the node name is set on
 * the server whose name matches, and the heartbeat or virtual multicast settings are updated. The
 * file is written back with formatted output only when at least one value was supplied. Any
 * exception is printed and main returns normally.
 */
package jeus.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.ServersType;

public class JeusAntUtilForMarshal {
	public static void main(String args[]) {
		String realDomainConfigPath = System.getProperty("jeus.domain.xml.filepath");
		String dasName = System.getProperty("jeus.server.name");
		
		String nodeName = System.getProperty("jeus.node.name");
        // A missing value, or one that starts with "$", is treated as not supplied.
        boolean isSetNodeName = nodeName != null && !nodeName.startsWith("$");
        
        String useVirtualMulticast = System.getProperty("jeus.gms.usevirtualmulticast");
        boolean isSetUseVirtualMulticast = useVirtualMulticast != null && !useVirtualMulticast.startsWith("$");
        if (isSetUseVirtualMulticast) {
            // After the presence check, the flag becomes the parsed value, so "false" leaves the
            // multicast settings untouched.
            isSetUseVirtualMulticast = Boolean.valueOf(useVirtualMulticast);
        }

        String heartbeatAddress = System.getProperty("jeus.gms.heartbeataddress");
        boolean isSetHeartBeatAddress = heartbeatAddress != null && !heartbeatAddress.startsWith("$");
        
        String heartbeatPort = System.getProperty("jeus.gms.heartbeatport");
        boolean isSetHeartBeatPort = heartbeatPort != null && !heartbeatPort.startsWith("$");

		try {
			File domainConfigFile = new File(realDomainConfigPath);
			JAXBContext jc = JAXBContext.newInstance("jeus.xml.binding.jeusDD");

			Unmarshaller unmarshaller = jc.createUnmarshaller();

			JAXBElement element = (JAXBElement) unmarshaller.unmarshal(domainConfigFile);

			DomainType domainType = (DomainType) element.getValue();

			
            // The labeled block lets the loop leave at once when no server matches. isSetNodeName
            // stays true even then, so the file is still rewritten. Only the first server with a
            // matching name is changed.
            serverSearch: if (isSetNodeName) {
                ServersType serversType = domainType.getServers();
                List<ServerType> serverTypeList = serversType.getServer();
                Iterator serverIterator = serverTypeList.iterator();

                ServerType serverType;

                while (true) {
                    if (!serverIterator.hasNext()) {
                        break serverSearch;
                    }
                    serverType = (ServerType) serverIterator.next();
                    String serverName = serverType.getName();
                    if (serverName.equals(dasName)) {
                        serverType.setNodeName(nodeName);
                        break;
                    }
                }
            }

            boolean isSetGMSConfig = false;
            // The group-communication element is created when absent. Virtual multicast takes
            // precedence: when it is set, the heartbeat address and port are ignored and the
            // server list becomes the server name.
            if (isSetUseVirtualMulticast || isSetHeartBeatAddress || isSetHeartBeatPort) {
                isSetGMSConfig = true;
                if(!domainType.isSetGroupCommunicationInfo()) {
                    domainType.setGroupCommunicationInfo(new GroupCommunicationInfoType());
                }
               
                if (isSetUseVirtualMulticast) {
                    domainType.getGroupCommunicationInfo().setVirtualMulticastServerList(dasName);
                } else {
                    if (isSetHeartBeatAddress) {
                        domainType.getGroupCommunicationInfo().setHeartbeatAddress(heartbeatAddress);
                    }
                    if (isSetHeartBeatPort) {
                        // A non-numeric port throws NumberFormatException, which the outer catch
                        // prints, so the file is not written.
                        domainType.getGroupCommunicationInfo().setHeartbeatPort(Integer.parseInt(heartbeatPort));
                    }
                }
            }

			// The unmarshalled value was taken out of its JAXBElement, so it is wrapped again
			// under the domain QName before marshalling.
			if (isSetNodeName || isSetGMSConfig) {
				Marshaller marshaller = jc.createMarshaller();

				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf(true));

				QName _DomainQName = new QName("http://www.vendor.example/xml/ns/jeus", "domain");
				JAXBElement<DomainType> rootdomain = new JAXBElement<DomainType>(_DomainQName, DomainType.class, domainType);

				// try-with-resources closes the stream even when marshalling throws.
				try (FileOutputStream writer = new FileOutputStream(domainConfigFile)) {
					marshaller.marshal(rootdomain, writer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
