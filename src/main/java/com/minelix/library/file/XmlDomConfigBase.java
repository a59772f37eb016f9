/*
 * Typed settings stored as child elements of one root element in an XML file, whose path the
 * subclass gives through getSaveFileName. The constructor parses that file, or starts an empty
 * document when reading fails. Getters read the text of the first element whose tag is the key and
 * convert it through ToDigit. Each setter changes or adds that element and then calls save, which
 * rewrites the whole file, so every single change costs a full write.
 */
package com.minelix.library.file;

import com.minelix.library.util.ToDigit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class XmlDomConfigBase {
    private static final String TAG ="AppConfigBase";
    protected Document mXmlDoc;
    protected Element mRoot;

    /**
     * A missing or malformed file is not an error: parse throws, mXmlDoc is set to null, and a
     * fresh document is made in its place. getSaveFileName runs here in the base constructor,
     * before a subclass's fields are set, so an override must not depend on them.
     */
    public XmlDomConfigBase() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String filename = getSaveFileName();
        DocumentBuilder db = null;
        try {
            db = factory.newDocumentBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mXmlDoc = db.parse(new File(filename));
        } catch(Exception e) {
            mXmlDoc = null;
        }
        if (mXmlDoc == null) {
            mXmlDoc = db.newDocument();
        }
        // A root read from an existing file is kept whatever its tag name; getRootElementName is
        // used only when the document has no root, as a newly made one does.
        mRoot = mXmlDoc.getDocumentElement();
        if (mRoot == null) {
            mRoot = mXmlDoc.createElement(getRootElementName());
            mXmlDoc.appendChild(mRoot);
        }
    }

    abstract protected String getSaveFileName();

    protected String getRootElementName() {
        return "settings";
    }

    /**
     * Serializes the whole document with indentation and overwrites the file. The stream is closed
     * in finally even when transform throws, and every failure is only printed, so callers cannot
     * tell that a write failed.
     */
    public void save() {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transformer; 
		try {
			transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new  DOMSource();
			source.setNode(mXmlDoc);
			StreamResult   result   =   new   StreamResult();     
			FileOutputStream out = new FileOutputStream(getSaveFileName());
			try {
				result.setOutputStream(out);
				transformer.transform(source,result);
			} finally {
				out.close();
			}
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}    
    }

    /**
     * getElementsByTagName searches all descendants, not just direct children, and the first match
     * in document order wins. An empty element gives "" rather than defaultValue.
     */
    protected String getElementValue(String tag, String defaultValue) {
        NodeList list= null;
        try {
            list = mRoot.getElementsByTagName(tag);
        } catch (Exception e) {
        }
        if ((list != null) && (list.getLength() != 0)) {
            Element theElem = (Element)list.item(0);
            defaultValue = theElem.getTextContent();
        }

        return defaultValue;        
    }

    /**
     * A missing element is created and appended to the root; any exception is swallowed, and the
     * value is then simply not set.
     */
    protected void setElementValue(String tag, String value) {
        try {
            NodeList list= mRoot.getElementsByTagName(tag);
            Element theElem;
            if ((list == null) || (list.getLength() == 0)) {
                theElem = mXmlDoc.createElement(tag);
                mRoot.appendChild(theElem);
            } else {
                theElem = (Element)list.item(0);
            }

            theElem.setTextContent(value);
        } catch(Exception e) {

        }
    }

    /**
     * An absent key gives defValue; otherwise the text goes to ToDigit.toInt along with defValue.
     */
    public int getValue(String key, int defValue) {
        String strValue = getElementValue(key, null);
        if (strValue != null) {
            return ToDigit.toInt(strValue, defValue);
        } else {
            return defValue;
        }
    }

    /**
     * The number is stored as decimal text, so 42 becomes "42", which getValue converts back.
     */
    public void setValue(String key, int value) {
        setElementValue(key, "" + value);
        save();
    }

    public long getValue(String key, long defValue) {
        String strValue = getElementValue(key, null);
        if (strValue != null) {
            return ToDigit.toLong(strValue, defValue);
        } else {
            return defValue;
        }
    }

    public void setValue(String key, long value) {
        setElementValue(key, "" + value);
        save();
    }

    /**
     * An element that is present but empty gives "", not defValue.
     */
    public String getValue(String key, String defValue) {
        String strValue = getElementValue(key, null);
        if (strValue == null) {
            strValue = defValue;
        }

        return strValue;
    }

    public void setValue(String key, String value) {
        // A null value removes the element, so getValue later returns the default.
        if (value == null) {
            // Only the first element with this tag is removed; another one elsewhere in the
            // document would be found by the next getValue.
            NodeList list = mRoot.getElementsByTagName(key);
            if ((list != null) && (list.getLength() != 0)) {
                list.item(0).getParentNode().removeChild(list.item(0));
            }
        } else {
            setElementValue(key, value);
        }
        save();
    }

    public boolean getValue(String key, boolean defValue) {
        String strValue = getElementValue(key, null);
        if (strValue != null) {
            return ToDigit.toBoolean(strValue, defValue);
        } else {
            return defValue;
        }
    }

    /**
     * The value is stored as "true" or "false" and read back through ToDigit.toBoolean.
     */
    public void setValue(String key, boolean value) {
        setElementValue(key, "" + value);
        save();
    }
}
