/*
 * Checks that SOAPMessage loads a named request and its action from a project file, found either
 * by path or on the classpath. It also checks that building the envelope fills placeholders,
 * escaped or raw.
 */
package com.telviro.integrationagent.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SOAPMessageTest {
    private static final String PROJECT = "sample-soapui-project.xml";

    @Test
    public void loadsRequestAndActionFromAFileOrTheClasspath() throws Exception {
        // The path form here and the bare classpath name below must yield the same request text.
        SOAPMessage message = new SOAPMessage("example/" + PROJECT, "SayHello", "Request 1", "1_1");
        assertEquals("urn:greeting:SayHello", message.getAction());
        assertTrue(message.getRequest().startsWith("<soapenv:Envelope"));
        assertEquals(message.getRequest(), new SOAPMessage(PROJECT, "SayHello", "Request 1", "1_1").getRequest());
        try {
            new SOAPMessage("missing.xml", "SayHello", "Request 1", "1_1");
            fail();
        } catch (NullPointerException e) {
            assertEquals("Unable to load file missing.xml", e.getMessage());
        }
    }

    @Test
    public void fillsPlaceholdersWithEscapedOrRawValues() throws Exception {
        SOAPMessage message = new SOAPMessage(PROJECT, "SayHello", "Request 1", "1_1");
        message.setParameter("name", "Tom & Jerry");
        message.setParameter("note", "<b>hi</b>", false);
        // Built from the raw request: name's ampersand becomes &amp; while note goes in as given.
        // The empty Header element comes back as a start and end tag pair, because
        // SOAPRequestHandler always writes both tags.
        String expected = message.getRequest().replace("${name}", "Tom &amp; Jerry").replace("${note}", "<b>hi</b>")
                .replace("<soapenv:Header/>", "<soapenv:Header></soapenv:Header>");
        assertEquals(expected, message.getSoapEnvelope(message.getRequest()));
        // The XML declaration is dropped, and é, read through the declared ISO-8859-1 encoding, is
        // written as the character reference &#233;.
        assertEquals("<a>&#233;</a>", message.getSoapEnvelope("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9</a>"));
    }
}
