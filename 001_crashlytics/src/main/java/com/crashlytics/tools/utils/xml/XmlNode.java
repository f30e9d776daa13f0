/*
 * Builds a tree of XmlNode objects from an XML stream, recording for each element its name,
 * attributes, nesting depth and character offsets into the source text. fromInput drives a StAX
 * reader and keeps a stack of open elements. A start tag pushes a node made by createNode, and
 * text or a nested start tag fixes the parent's inner start once. An end tag pops the node,
 * records its inner end and attaches it to the new top of the stack. The popped node's outer end
 * is filled in by whichever event comes next, and the last node popped is returned.
 */
package com.crashlytics.tools.utils.xml;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.StringUtils;
import com.ctc.wstx.stax.WstxInputFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.codehaus.stax2.XMLStreamReader2;

public class XmlNode {
    private QName _name = new QName("");
    private Map<QName, String> _attributes = new HashMap<QName, String>();
    private List<XmlNode> _children = new LinkedList<XmlNode>();
    /**
     * Stays -1 until the parser assigns it; all locations are character offsets taken from the
     * reader's event locations.
     */
    private int _startElementLocation = -1;
    private int _endElementLocation = -1;
    /**
     * Stays absent for an element with no text or child events, such as <a/>, whose start and end
     * events arrive back to back.
     */
    private Optional<Integer> _startInnerLocation = Optional.absent();
    private int _endInnerLocation;
    /**
     * Zero for the root element, one for its children, and so on.
     */
    private int _depth;

    public static final String TAB_STRING = "    ";

    public static XmlNode fromInput(InputStream stream) throws XMLStreamException {
        final XMLInputFactory factory = new WstxInputFactory();
        // Turns off resolution of external entities declared in the document.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        final XMLStreamReader2 xmlr = (XMLStreamReader2) factory.createXMLStreamReader(stream);
        try {
            // Holds the node just closed, because its outer end offset is only known once the
            // reader reports the next event's location.
            Optional<XmlNode> nodeWithNeededEnding = Optional.absent();
            LinkedList<XmlNode> nodeStack = new LinkedList<XmlNode>();
            XmlNode lastNodeCreated = null;
    
            while(xmlr.hasNext()) {
                final int eventType = xmlr.next();
                // Runs before the switch, so the offset recorded is where the event after the end
                // tag begins, just past that tag.
                if(nodeWithNeededEnding.isPresent()) {
                    nodeWithNeededEnding.get().setEndElementLocation(xmlr.getLocation().getCharacterOffset());
                    nodeWithNeededEnding = Optional.absent();
                }
    
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT: {
                        if(!nodeStack.isEmpty()) {
                            XmlNode xmlNode = nodeStack.peekLast();
                            // A nested start tag marks where the parent's content begins if no
                            // text came first.
                            setCharactersLocation(xmlNode, xmlr.getLocation().getCharacterOffset());
                        }
                        nodeStack.add(createNode(xmlr));
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT: {
                        // For a well-formed document the final node popped here is the root, which
                        // is returned; it stays null if the input has no elements.
                        lastNodeCreated = nodeStack.pollLast();
                        nodeWithNeededEnding = Optional.of(lastNodeCreated);
                        // The end tag's own offset marks where the element's content stops.
                        lastNodeCreated.setEndInnerLocation(xmlr.getLocation().getCharacterOffset());
                        if(!nodeStack.isEmpty()) {
                            XmlNode xmlNode = nodeStack.peekLast();
                            xmlNode.addChild(lastNodeCreated);
                        }
                        break;
                    }
                    case XMLStreamConstants.CHARACTERS: {
                        XmlNode xmlNode = nodeStack.peekLast();
                        setCharactersLocation(xmlNode, xmlr.getLocation().getCharacterOffset());
                        break;
                    }
                    case XMLStreamConstants.END_DOCUMENT: {
                        break;
                    }
                    default: {
                        DeveloperTools.logD("Skipped Node:" + eventType + " " + xmlr.getLocation().getCharacterOffset());
                    }
                }
            }
            // Covers a final end tag with no later event to supply its outer end.
            if(nodeWithNeededEnding.isPresent()) {
                nodeWithNeededEnding.get().setEndElementLocation(xmlr.getTextLength());
            }
            return lastNodeCreated;
        } finally {
            // The stream is closed even when parsing throws.
            IOUtils.closeQuietly(stream);
        }
    }


    private static void setCharactersLocation(XmlNode xmlNode, final int charactersLocation) {
        if(!xmlNode._startInnerLocation.isPresent()) {
            xmlNode.setStartInnerLocation(charactersLocation);
        }
    }

    private static XmlNode createNode(XMLStreamReader2 startElement) {
        XmlNode node = new XmlNode();
        node.setName(startElement.getName());
        // The reader reports the root at depth 1, so subtracting one stores 0 for the root.
        node.setDepth(startElement.getDepth() - 1);
        node.setStartElementLocation(startElement.getLocation().getCharacterOffset());
        final Map<QName, String> attributes = new HashMap<QName, String>();
        for (int i = 0; i < startElement.getAttributeCount(); i++) {
            attributes.put(startElement.getAttributeName(i),
                    startElement.getAttributeValue(i));
        }
        node.setAttributes(attributes);
        return node;
    }



    public QName getName() {
        return _name;
    }

    public Map<QName, String> getAttributes() {
        return _attributes;
    }

    public List<XmlNode> getChildren() {
        return _children;
    }

    public Optional<Integer> startInnerLocation() {
        return _startInnerLocation;
    }

    public int getStartElementLocation() {
        return _startElementLocation;
    }

    public int getEndElementLocation() {
        return _endElementLocation;
    }

    public int getEndInnerLocation() {
        return _endInnerLocation;
    }

    public void setStartElementLocation(int location) {
        _startElementLocation = location;
    }

    public void setEndElementLocation(int endElementLocation) {
        _endElementLocation = endElementLocation;
    }

    public void setStartInnerLocation(int charactersLocation) {
        _startInnerLocation = Optional.of(charactersLocation);
    }

    public void setEndInnerLocation(int endInnerLocation) {
        _endInnerLocation = endInnerLocation;
    }

    public void setName(QName name) {
        _name = name;
    }

    public void setAttributes(Map<QName, String> attributes) {
        _attributes = attributes;
    }


    public void addChild(XmlNode child) {
        _children.add(child);

    }

    @Override
    public String toString() {
        // Children are joined one per line and passed through StringUtils.tabAppender(1) below
        // this node's own summary line.
        return _name + " " + _attributes + " (DEPTH:" +  _depth + " location:" + _startElementLocation + " characters:" + _startInnerLocation + " " + _endElementLocation + ")\n"
                + StringUtils.tabAppender(1).apply(Joiner.on("\n").join(_children));
    }

    public int getDepth() {
        return _depth;
    }

    public void setDepth(int depth) {
        _depth = depth;
    }

}
