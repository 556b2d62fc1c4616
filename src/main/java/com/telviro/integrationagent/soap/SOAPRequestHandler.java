package com.telviro.integrationagent.soap;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes a parsed request back out as XML text, with each "${key}" placeholder of its text and
 * attribute values replaced by the value stored for it. A placeholder with no value stays.
 */
public class SOAPRequestHandler extends DefaultHandler {
    private Map<String, String> soapParameterMap;

    private StringBuilder soapEnvelope = new StringBuilder();
    private StringBuilder text = new StringBuilder();

    public SOAPRequestHandler(Map<String, String> soapParameterMap) {
        this.soapParameterMap = soapParameterMap;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        writeText();
        soapEnvelope.append('<').append(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            soapEnvelope.append(' ').append(attributes.getQName(i)).append("=\"").append(fill(attributes.getValue(i))).append('"');
        }
        soapEnvelope.append('>');
    }

    public void endElement(String uri, String localName, String qName) {
        writeText();
        soapEnvelope.append("</").append(qName).append('>');
    }

    /**
     * Text is gathered until the next tag, so a placeholder split over several calls is still
     * replaced.
     */
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    public String getSoapEnvelope() {
        return soapEnvelope.toString();
    }

    private void writeText() {
        soapEnvelope.append(fill(text.toString()));
        text.setLength(0);
    }

    /**
     * Escapes the value, then puts each stored value in place of its placeholder as stored.
     */
    private String fill(String value) {
        String filled = StringEscapeUtils.escapeXml(value);
        for (Map.Entry<String, String> entry : soapParameterMap.entrySet()) {
            filled = StringUtils.replace(filled, entry.getKey(), entry.getValue());
        }
        return filled;
    }
}
