/*
 * Loads a SOAP request template and its action from a project XML file in the "con" namespace,
 * then builds an envelope from a template and stored parameters. The constructor stores the
 * project and operation, then runs loadRequest. loadRequest reads the project from the file system
 * or the classpath and uses XPath to pick the request by SOAP version, operation name and call
 * name. Callers store values with setParameter in a map of "${key}" entries. getSoapEnvelope
 * passes that map to a SOAPRequestHandler while SAX-parsing a template.
 */
package com.telviro.integrationagent.soap;

import com.telviro.integrationagent.soap.exception.SOAPRequestException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SOAPMessage {
    /**
     * Keys are stored already wrapped as "${key}", so the handler receives placeholder-shaped
     * keys.
     */
    private Map<String, String> soapParameterMap = new HashMap<String, String>();

    private String project;
    private String operation;
    private String action;

    private String request;

    /**
     * The fields are assigned first because loadRequest reads project and operation while building
     * its XPath expressions.
     */
    public SOAPMessage(String project, String operation, String method, String soapVersion) throws SOAPRequestException {
        this.project = project;
        this.operation = operation;

        loadRequest(method, soapVersion);
    }

	private void loadRequest(String method, String soapVersion)
			throws SOAPRequestException {
		try {         
            XPath xPath =  XPathFactory.newInstance().newXPath();
            NamespaceContextImpl nci = new NamespaceContextImpl();
            nci.setNamespaceURI("con", "http://eviware.com/soapui/config");
            xPath.setNamespaceContext(nci);
            // Only the first matching interface node is taken here. The later expressions start
            // with "//", so they still search the whole document from that node.
            Node node = (Node)xPath.evaluate( "//con:interface", getProjectFile(project), XPathConstants.NODE);
        
            // Evaluated as a string, this yields the text content of the first matching request
            // element, or an empty string when nothing matches.
            request = xPath.evaluate("//con:interface[@soapVersion='" + soapVersion + "']/con:operation[@name='" + operation + "']/con:call[@name='" + method + "']/con:request",
                    node);
            // Gives the operation's action attribute value, or an empty string when the version
            // and operation pair has no match.
            action = xPath.evaluate("//con:interface[@soapVersion='" + soapVersion + "']/con:operation[@name='" + operation + "']/@action", node);
		} catch (XPathExpressionException e) {
			throw new SOAPRequestException(e);
		} 
	}    

    /**
     * A file-system path is tried first; if it is not found, the same name is looked up as a
     * classpath resource.
     */
    private InputSource getProjectFile(String filename) {
    	InputSource is = null;
    	
    	try {
    		is = new InputSource(new FileInputStream(filename));
    	} catch (FileNotFoundException e) {
    		is = new InputSource(this.getClass().getClassLoader().getResourceAsStream(filename));
    	}
    	
    	// getResourceAsStream returns null for a missing resource, so this check reports a name
    	// found in neither place.
    	if (is.getByteStream() == null) {
    		throw new NullPointerException("Unable to load file " + filename);
    	}
    	
    	return is;
    }
    
    /**
     * Parses the request argument, not the stored request field, so callers pass getRequest() or
     * another template explicitly.
     */
    public String getSoapEnvelope(String request) throws ParserConfigurationException, SAXException, IOException {
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    // Do not resolve external entities in the request template
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    SAXParser saxParser = factory.newSAXParser();
	    // Only parameters set before this call reach the handler.
	    SOAPRequestHandler handler = new SOAPRequestHandler(soapParameterMap);
	    saxParser.parse(new InputSource(new StringReader(request)), handler);

	    return handler.getSoapEnvelope();
    }

    public void setParameter(String key, String value) {
        // Escapes by default, so a value such as "<x>" cannot become markup in the envelope.
        setParameter(key, value, true);
    }

    /**
     * Stores the value under "${key}" and replaces any earlier value for the same key. With escape
     * on, ("id", "a&b") is stored as "${id}" -> "a&amp;b". With escape off, the value is inserted
     * as given.
     */
    public void setParameter(String key, String value, boolean escape) {
      	if (escape) {
    		soapParameterMap.put("${" + key + "}", StringEscapeUtils.escapeXml(value));
    	} else {
    		soapParameterMap.put("${" + key + "}", value);
    	}
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getProject() {
        return project;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public String getRequest() {
        return request;
    }

    public String getAction() {
        return action;
    }
    
    public class NamespaceContextImpl implements NamespaceContext {

    	/**
    	 * Holds prefix-to-URI entries; a repeated prefix replaces the earlier URI.
    	 */
    	private Map<String,String> nameSpaceMap = new HashMap<String,String>();

    	public String getNamespaceURI(String prefix) {
        	return nameSpaceMap.get(prefix);
    	}

    	public void setNamespaceURI(String prefix, String uri) {
        	nameSpaceMap.put(prefix,uri);
    	}

		public String getPrefix(String uri) {
	    	for(String prefix : nameSpaceMap.keySet()) {
	    		String namespaceURI = nameSpaceMap.get(prefix);
	    		// The URI match here ignores case, while getPrefixes below matches case exactly.
	    		if(uri.equalsIgnoreCase(namespaceURI)) {
	    			return prefix;
	    		}
	    	}
	    	return null;
	    }
		
		public Iterator getPrefixes(String uri) {
			List<String> prefixes = new ArrayList<String>();
			for(String prefix : nameSpaceMap.keySet()) {
	    		String namespaceURI = nameSpaceMap.get(prefix);
	    		if(uri.equals(namespaceURI)) {
	    			prefixes.add(prefix);
	    		}
			}
			
			return prefixes.iterator();
		}
	}    
}
