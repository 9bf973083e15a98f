/*
 * Loads an XML report from the path a subclass sets and walks every node depth-first. Each element
 * goes to the subclass's processElement before its children, so elements arrive in document order.
 * The walk also prints an indented tree of node kinds to standard output. Subclasses turn date and
 * time attributes into Dates with dateFormat and pass readings to readingReceived, which prints
 * them and forwards them to the registered listener.
 */
package org.galvilio.clients.devices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.galvilio.readings.Reading;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.JDOMException;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;

public abstract class SmartPixXMLDevice extends MedicalDevice implements DeviceListener {

	private static final Logger logger = Logger
			.getLogger(SmartPixXMLDevice.class);
	/**
	 * Parses the "date time" text built by dateFormat. The format is lenient by default, so
	 * out-of-range fields roll over instead of failing.
	 */
	private final DateFormat formatter = 
		new SimpleDateFormat("yy-MM-dd HH:mm");

	private String xmlPath = null;

	public void parse() {
		// Passing true asks for a validating parse, so the report must match the DTD it declares.
		SAXBuilder builder = new SAXBuilder(true);
		// Do not resolve external general entities in the report
		builder.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		Document doc = null;
		try {
			// Build and read errors are logged and not rethrown, in which case no element reaches
			// processElement. Runtime exceptions thrown by processElement are not caught here.
			doc = builder.build(getXmlPath());
			listNodes(doc, 0);
		} catch (FileNotFoundException e) {
			logger.error("Unhandled FileNotFoundException. Ignoring.", e);
		} catch (JDOMException e) {
			logger.error("Unhandled JDOMException. Ignoring.", e);
		} catch (IOException e) {
			logger.error("Unhandled IOException. Ignoring.", e);
		}
	}
	
	/**
	 * The walk is pre-order: an element is processed before any of its children, and level only
	 * sets the printed indent.
	 */
	@SuppressWarnings("unchecked")
	private void listNodes(Object o, int level) {

		printSpaces(level);
		if (o instanceof Element) {
			Element element = (Element) o;
			System.out.print("Element: " + element.getName());
			processElement(element);
			List<Object> children = element.getContent();
			Iterator<Object> iterator = children.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				listNodes(obj, level + 1);
			}
		} else if (o instanceof Document) {
			System.out.println("Document");
			List<Object> children = ((Document) o).getContent();
			Iterator<Object> iterator = children.iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				listNodes(obj, level + 1);
			}
		} else if (o instanceof Comment) {
			System.out.println("Comment");
		} else if (o instanceof CDATA) {
			System.out.println("CDATA section");
		} else if (o instanceof Text) {
			System.out.println("Text");
		} else if (o instanceof EntityRef) {
			System.out.println("Entity reference");
		} else if (o instanceof ProcessingInstruction) {
			System.out.println("Processing Instruction");
		} else {
			System.out.println("Unexpected type: " + o.getClass());
		}
	}

	protected abstract void processElement(Element element);

	protected Date dateFormat(String date, String time) {
		// A missing time means midnight. On a parse failure the error is logged and null is
		// returned, so a caller that uses the Date throws.
		if(time == null) {
			time = "00:00";
		}
		Date ret = null;
		try {
			ret = formatter.parse(date + " " + time);
		} catch (ParseException e) {
			logger.error("Unhandled ParseException. Ignoring.", e);
		}
		return(ret);
	}
	
	protected static void printSpaces(int level) {
		for (int i = 0; i < level; i++) {
			System.out.print(' ');
		}
	}

	protected void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	protected String getXmlPath() {
		return xmlPath;
	}

	/**
	 * Prints every reading, then forwards it to the registered listener when one is set.
	 */
	public void readingReceived(Reading reading) {
		System.out.println(reading.toString());
		if(dl != null) {
			dl.readingReceived(reading);		
		}
	}

}
