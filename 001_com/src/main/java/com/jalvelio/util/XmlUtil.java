/*
 * Static XML helpers: escaping text for XML, evaluating XPath expressions over a reader, reading
 * the direct children of a root element into Properties with NanoXML, and applying XSLT
 * stylesheets to readers or strings. Each method creates its own factory or parser per call, so
 * calls share no state.
 */
package com.jalvelio.util;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XmlUtil {
	
	/**
	 * Encodes string into XML charset
	 * @param raw
	 * @return
	 */
	public final static String encode(String raw) {
		// Escapes in place: each of the five special characters is replaced by its entity, then
		// the index skips past the inserted text so its '&' is not escaped again. For a<b, the '<'
		// at index 1 becomes &lt;, i is moved to 4, and the loop's i++ lands on 'b' at 5.
		StringBuffer sb = new StringBuffer(raw);
		for(int i = 0; i < sb.length(); i++) {
			switch (sb.charAt(i)) {
				case 39: sb.replace(i, i+1, "&apos;"); i += 5; break; //'
				case 38: sb.replace(i, i+1, "&amp;"); i += 4; break;  //&
				case 60: sb.replace(i, i+1, "&lt;"); i += 3; break;   //<
				case 62: sb.replace(i, i+1, "&gt;"); i += 3; break;   //>
				case 34: sb.replace(i, i+1, "&quot;"); i += 5; break; //"
			}
		}
		return sb.toString();
	}
        
        public final static String evaluate(Reader xml, String xpath) throws XPathExpressionException {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpathObj = factory.newXPath();
            // Returns the string value of the result, so an expression that selects nothing yields
            // an empty string.
            return xpathObj.compile(xpath).evaluate(new InputSource(xml));
        }
        
        public final static NodeList getNodes(Reader xml, String xpath) throws XPathExpressionException {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpathObj = factory.newXPath();
            // The cast holds because NODESET was requested as the result type.
            return (NodeList)xpathObj.compile(xpath).evaluate(new InputSource(xml), XPathConstants.NODESET);
        }
	
	/**
	 * Converts an XML string which has values of various types to 
	 * a properties list
	 * @param in
	 * @return
	 * @throws XMLException 
	 */
	public final static Properties toProperties(String in) throws XMLException {
		Properties properties = null;
		
		// Null and empty input are rejected before the try block, so these two errors are not
		// turned into XMLException.
		if(in == null) {
			throw new NullPointerException();
		}
		
		if(in.length() == 0) {
			throw new IllegalArgumentException("Empty string");
		}
		
		properties = new Properties();
		
		// Extract the elements first
		try {
			IXMLParser parser = XMLParserFactory.createDefaultXMLParser(); 
			parser.setReader(StdXMLReader.stringReader(in));
                        IXMLElement element = (IXMLElement)parser.parse();
                        // Only the root's direct children are read: each name becomes a key and
                        // its text the value, with missing text stored as an empty string;
                        // elements nested deeper are not visited, and a repeated name keeps its
                        // last value.
                        Enumeration oElements = element.enumerateChildren();
			
			while(oElements.hasMoreElements()) {
                            element = (IXMLElement)oElements.nextElement();
                            String content = element.getContent();
                            properties.setProperty(element.getName(), content != null ? content : "");
			}
		} catch(Exception e) {
			// Any parse failure is rethrown as XMLException carrying only the message.
			throw new XMLException(e.getMessage());
		} 
		
		return properties;
	}
        
        public final static void transform(Reader xml, Reader xsl, Writer output) throws TransformerException {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
            transformer.transform(new StreamSource(xml), new StreamResult(output));
        }
        
        public final static String transform(String xml, String xsl) throws TransformerException {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(new StreamSource(new StringReader(xsl)));
            StringWriter output = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(output));
            // The output is collected in memory and returned as one string.
            return output.toString();
        }
	
}
