/*
 * Stores the deployment settings of one context group: its name, request and response character
 * encodings, error stack trace flag, JSP settings, connection descriptors, response headers,
 * logging, properties and session config. Contexts are held by virtual host descriptors, which are
 * a default host made in the constructor plus named hosts in a table keyed by host name. Setters
 * normalise their input: empty charsets become null, and flags are true only for the string
 * "true". The add methods reject duplicate keys. Context lookups search the named hosts before the
 * default one, and printDescriptor writes a readable summary of part of this state.
 */
package jeus.servlet.deployment.descriptor;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_WebContainer0;
import jeus.xml.binding.jeusDD.LoggingType;
import jeus.xml.binding.jeusDD.PropertiesType;
import jeus.xml.binding.jeusDD.SessionConfigType;

public class ContextGroupDescriptor implements Serializable
{
    private String        groupName;
    private String        forcedRequestUrlEncoding;
    private String        forcedRequestEncoding;
    private String        forcedResponseEncoding;
    private String        defaultRequestUrlEncoding;
    private String        defaultRequestEncoding;
    private String        defaultResponseEncoding;
    /**
     * Set from text by setStrictPostDataEncoding; false until a setter sees exactly "true".
     */
    private boolean       strictPostDataEncoding = false;
    private boolean       isAttachStacktraceOnError = false;
    /**
     * printDescriptor casts its keys and values to String, so entries of any other type make
     * printing fail.
     */
    private Hashtable         jspConfig;
    /**
     * Connection descriptors keyed by the id passed to addConnectionDescriptor;
     * getConnectionDescriptor(String) looks them up by the same key, which it calls port.
     */
    private Hashtable         connDescs = new Hashtable();
    private ResponseHeaderDescriptor respHeaderDesc = new ResponseHeaderDescriptor();
    private boolean           disableDefaultContext = false;   
	
	/**
	 * Named virtual hosts keyed by getVirtualHostName(); the default host lives in the next field
	 * and is not stored in this table.
	 */
	private Hashtable virtualHosts = new Hashtable();
	private VirtualHostDescriptor defaultVirtualHostDescriptor = new VirtualHostDescriptor();
	
	private LoggingType logging;
	private PropertiesType properties;
    
    private SessionConfigType sessionDescType;

    public ContextGroupDescriptor()
    {
    	// Marks the built-in host as the default one, so every group starts with a default host
    	// even when no named host is added.
    	defaultVirtualHostDescriptor.setDefaultVirtualHost(true);
    }
    
    public String toString()
    {
        return groupName;
    }

    /**
     * The name is trimmed before the empty check, so "  shop " is stored as "shop". An all-blank
     * name is stored as "" and then rejected with message _1261, while null is rejected and leaves
     * the previous name in place.
     */
    public void setGroupName(String name) throws DescriptorException
    {
        if (name != null) {
            groupName = name.trim();
            if (groupName.length() == 0) {
                throw new DescriptorException(JeusMessage_WebContainer0._1261);
            }
        } else {
            throw new DescriptorException(JeusMessage_WebContainer0._1261);
        }
    }

    /**
     * Null and "" both clear the setting to null, which the getter then returns as unset; any
     * other text, even " ", is stored unchecked. The five charset setters below follow the same
     * rule.
     */
    public void setForcedRequestUrlEncoding(String charset)
    {
        if (charset == null || charset.equals("")) {
            forcedRequestUrlEncoding = null;
        } else {
            forcedRequestUrlEncoding = charset;
        }
    }

    public void setForcedRequestEncoding(String charset)
    {
        if (charset == null || charset.equals("")) {
            forcedRequestEncoding = null;
        } else {
            forcedRequestEncoding = charset;
        }
    }

    public void setForcedResponseEncoding(String charset)
    {
        if (charset == null || charset.equals("")) {
            forcedResponseEncoding = null;
        } else {
            forcedResponseEncoding = charset;
        }
    }

    public void setDefaultRequestUrlEncoding(String charset)
    {
        if (charset == null || charset.equals("")) {
            defaultRequestUrlEncoding = null;
        } else {
            defaultRequestUrlEncoding = charset;
        }
    }

    public void setDefaultRequestEncoding(String charset)
    {
        if (charset == null || charset.equals("")) {
            defaultRequestEncoding = null;
        } else {
            defaultRequestEncoding = charset;
        }
    }

    public void setDefaultResponseEncoding(String charset)
    {
        if (charset == null || charset.equals("")) {
            defaultResponseEncoding = null;
        } else {
            defaultResponseEncoding = charset;
        }
    }

    /**
     * Only the exact lowercase "true" turns the flag on; "TRUE", " true" and null all turn it off
     * rather than keeping the old value.
     */
    public void setStrictPostDataEncoding(String value)
    {
        if (value != null && value.equals("true")) {
            strictPostDataEncoding = true;
        } else {
            strictPostDataEncoding = false;
        }
    }

    /**
     * Parsed the same way as setStrictPostDataEncoding: anything but "true" clears the flag.
     */
    public void setAttachStacktraceOnError(String printing)
    {
        if (printing != null && printing.equals("true")) {
            isAttachStacktraceOnError = true;
        } else {
            isAttachStacktraceOnError = false;
        }
    }

    public void setJspConfig(Hashtable jspConf)
    {
        jspConfig = jspConf;
    }
    
    /**
     * Contexts added here go only to the default virtual host.
     */
    public void addContextDescriptorToDefaultVHostDesc(ContextDescriptor desc) throws DescriptorException
    {
    	defaultVirtualHostDescriptor.addContextDescriptor(desc);
    }
    
    /**
     * A null host name makes Hashtable.get throw NullPointerException before the duplicate check
     * runs. A second host with a name already present is rejected with message _1342, and the
     * first one stays in the table.
     */
    public void addVirtualHostDescriptor(VirtualHostDescriptor desc) throws DescriptorException
    {
    	String vhostName = desc.getVirtualHostName();
    	Object dup = virtualHosts.get(vhostName);
        if (dup != null) {
            throw new DescriptorException(ErrorMsgManager
                                          .getLocalizedString(JeusMessage_WebContainer0._1342,
                                                             vhostName));
        }
        
        virtualHosts.put(desc.getVirtualHostName(), desc);
    }
    
    /**
     * Replaces the whole table with no duplicate check; later addVirtualHostDescriptor calls
     * insert into the given map itself.
     */
    public void setVirtualHostDescriptors(Hashtable value)
    {
    	virtualHosts = value;
    }

    public void addConnectionDescriptor(String id, ConnectionDescriptor desc) throws DescriptorException
    {
        // Duplicate ids are rejected before any change, so when this throws, the map still holds
        // the earlier descriptor under id.
        Object dup = connDescs.get(id);
        if (dup != null) {
            throw new DescriptorException(JeusMessage_WebContainer0._1013, id);
        }
        connDescs.put(id, desc);
    }
    
    /**
     * Unlike addConnectionDescriptor, this overwrites a descriptor already stored under id, or
     * inserts one when none exists.
     */
    public void updateConnectionDescriptor(String id, ConnectionDescriptor desc) throws DescriptorException
    {
        connDescs.put(id, desc);
    }

    public void setResponseHeaderDescriptor(ResponseHeaderDescriptor desc)
    {
        respHeaderDesc = desc;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getForcedRequestUrlEncoding()
    {
        return forcedRequestUrlEncoding;
    }

    public String getForcedRequestEncoding()
    {
        return forcedRequestEncoding;
    }

    public String getForcedResponseEncoding()
    {
        return forcedResponseEncoding;
    }

    public String getDefaultRequestUrlEncoding()
    {
        return defaultRequestUrlEncoding;
    }

    public String getDefaultRequestEncoding()
    {
        return defaultRequestEncoding;
    }

    public String getDefaultResponseEncoding()
    {
        return defaultResponseEncoding;
    }

    public boolean getStrictPostDataEncoding()
    {
        return strictPostDataEncoding;
    }

    public boolean isAttachStacktraceOnError()
    {
        return isAttachStacktraceOnError;
    }

    public Hashtable getJspConfig()
    {
        return jspConfig;
    }
    
    public VirtualHostDescriptor getDefaultVirtualHostDescriptor()
    {
    	return defaultVirtualHostDescriptor;
    }
    
    /**
     * Only named hosts are found here; the default host is reached through
     * getDefaultVirtualHostDescriptor.
     */
    public VirtualHostDescriptor getVirtualHostDescriptor(String vhostName)
    {
    	// Needed because Hashtable.get throws NullPointerException on a null key.
    	if (vhostName == null)
    	{
    		return null;
    	}
    	return (VirtualHostDescriptor)virtualHosts.get(vhostName);
    }
    
    /**
     * Returns the live table, so changes made by the caller alter this descriptor.
     */
    public Hashtable getVirtualHostDescriptors()
    {
    	return virtualHosts;
    }
    
    /**
     * Hashtable iteration order is unspecified, so if two named hosts hold a context with the same
     * name, either one may be returned.
     */
    public ContextDescriptor getContextDescriptorByName(String ctxName)
    {
    	// named virtual hosts first, then the default virtual host
    	Enumeration enumeration = virtualHosts.elements();
    	while (enumeration.hasMoreElements())
    	{
    		VirtualHostDescriptor vhDesc = (VirtualHostDescriptor)enumeration.nextElement();
    		ContextDescriptor ctxDesc = vhDesc.getContextDescriptor(ctxName);
    		if (ctxDesc != null)
    		{
    			return ctxDesc;
    		}
    	}
    	
    	return defaultVirtualHostDescriptor.getContextDescriptor(ctxName);
    }
    
    public ContextDescriptor getContextDescriptorFromDefaultVHostDesc(String ctxName)
    {
    	return defaultVirtualHostDescriptor.getContextDescriptor(ctxName);
    }
        
    public Hashtable getContextDescriptorsFromDefaultVHostDesc()
    {
    	return defaultVirtualHostDescriptor.getContextDescriptors();
    }

    /**
     * Returns null when nothing was registered under this id.
     */
    public ConnectionDescriptor getConnectionDescriptor(String port)
    {
        return (ConnectionDescriptor) connDescs.get(port);
    }

    /**
     * Returns the live table rather than a copy.
     */
    public Hashtable getConnectionDescriptor()
    {
        return connDescs;
    }
    
    public ResponseHeaderDescriptor getResponseHeaderDescriptor()
    {
        return respHeaderDesc;
    }
    
    public boolean isDisableDefaultContext()
    {
        return disableDefaultContext;
    }

    /**
     * Prints the name, charsets, stack trace flag, JSP settings, named host names and session
     * info. Connections, response headers, the strict POST flag and the default host are not
     * printed.
     */
    public void printDescriptor(PrintWriter out)
    {
        out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        out.println("+             ContextGroup Information                +");
        out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        out.println();
        out.println("- ContextGroup name             : " + groupName);
        out.println("- forced requestUrl encoding    : " + forcedRequestUrlEncoding);
        out.println("- forced request encoding       : " + forcedRequestEncoding);
        out.println("- forced response encoding      : " + forcedResponseEncoding);
        out.println("- default requestUrl encoding   : " + defaultRequestUrlEncoding);
        out.println("- default request encoding      : " + defaultRequestEncoding);
        out.println("- default response encoding     : " + defaultResponseEncoding);
        out.println("- attach stacktrace on error    : " + isAttachStacktraceOnError);
        if (jspConfig != null) {
            out.println("- jsp configuration             : ");
            Enumeration enumeration = jspConfig.keys();
            while (enumeration.hasMoreElements()) {
                // Both casts assume String entries; a non-String key or value throws
                // ClassCastException here.
                String name = (String) enumeration.nextElement();
                String value = (String) jspConfig.get(name);
                out.println("    + " + name + " : " + value);
            }
        }
        
        // An empty table prints no heading at all.
        if (virtualHosts.size() > 0)
        {
        	out.println("- virtual host List             : ");
        	Enumeration enumeration = virtualHosts.elements();
        	while (enumeration.hasMoreElements()) {
        		VirtualHostDescriptor desc = (VirtualHostDescriptor) enumeration.nextElement();
        		out.println("    + " + desc.getVirtualHostName());
        	}
        }
        
        if (sessionDescType != null) {
        	// Only printed when a session config has been set through setSessionDesc.
        	out.println(SessionDescriptor.getSessionDescriptorTypeInformation(sessionDescType));
        }

        out.println();
    }


	public LoggingType getLogging() {
		return logging;
	}

	public void setLogging(LoggingType logging) {
		this.logging = logging;
	}

	public PropertiesType getProperties() {
		return properties;
	}

	public void setProperties(PropertiesType properties) {
		this.properties = properties;
	}

	public SessionConfigType getSessionDescType() {
		return sessionDescType;
	}

	public void setSessionDesc(SessionConfigType sessionDescType) {
		this.sessionDescType = sessionDescType;
	}
}
