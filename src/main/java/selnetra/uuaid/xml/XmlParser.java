/*
 * Looks up fault details and car type data in XML files among the app's assets. readXml parses one
 * asset with DOM and returns all elements with a given tag. The static helpers use it to list car
 * type names and to build the fault file name for a chosen car index. getFaultContent searches the
 * car's own fault file, then the shared one, for an item whose code matches the display code and
 * copies its CDATA fields into the given content object. The shared list and the freeze list are
 * parsed once and kept in fields.
 */
package selnetra.uuaid.xml;

import android.content.Context;
import android.util.Log;

import selnetra.uuaid.Constant;
import selnetra.uuaid.component.FaultDetector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class parser malfunction_***.xml and get fault content
 * of this software.
 */
public class XmlParser
{
    private static final boolean Debug = true;
    private static final String Tag = "Xml Parser";
    private final static String FREEZE_ITEM_TAG = "string";
    private final static String FAULT_ITEM_TAG = "item";
    private Context m_Context;
    private NodeList m_UniqueItems;
    private NodeList m_CommonItems;
    private String m_UniqueXml = " ";
    private String m_CommonXml = " ";
    private NodeList m_CarTypeList = null;
    private NodeList m_FreezeItem;
    /**
     * Set by stopGetFaultContent; getFaultContent checks it while copying fields and returns early
     * once it is true. Nothing in this class sets it back to false.
     */
    private boolean m_StopGetContent = false;
    
    public XmlParser(Context context, String commonXml)
    {
    	m_Context = context;
    	m_CommonXml = commonXml;
    }
    
    //Read xml node list by it path.
    private static NodeList readXml(String path,
    		String listName, Context context)
    {
    	// Null comes back when the path is null or opening or parsing fails; only the SAX error is
    	// logged.
    	NodeList _result = null;
    	if (path == null)
    		return null;
    	
    	InputStream _in = null;
    	DocumentBuilderFactory _dbFactory = 
    			DocumentBuilderFactory.newInstance();
    	
        try 
        {
            DocumentBuilder _dBuilder = _dbFactory.newDocumentBuilder();
            _in = context.getAssets().open(path);
            final Document _doc = _dBuilder.parse(_in);
            _result = _doc.getElementsByTagName(listName);
        	if (Debug) Log.e(Tag, " read xml success.");
        	
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        	Log.e("xmlParser", e.toString());
        } catch (IOException e) {
        } finally {
        	if (_in != null) {
        		try {
					_in.close();
				} catch (IOException e) {
				}
        	}
        }
    	
    	return _result;
    }

    public void stopGetFaultContent() {
    	m_StopGetContent = true;
    }
    
    public void getFaultContent(FaultDetector.FaultContent content, String uniquePath)
    {
        Node _item = null;
        boolean _commonFunction = true;
        if (m_CommonItems == null) // If common items not read,
        	m_CommonItems = readXml(m_CommonXml, FAULT_ITEM_TAG, m_Context);
        
        // Car type 999 uses the common items only
        if (uniquePath != null) {
	        // A name from getFaultFile such as "malfunction_12_en.xml" splits into three parts,
	        // and a middle part other than 999 selects the car file. "malfunction_999_en.xml", a
	        // null path or a name with another part count uses the shared items only.
	        String[] s = uniquePath.split("_");
	        if (s.length == 3) {
	        	
	        	if (!"999".equalsIgnoreCase(s[1]))
	        		_commonFunction = false;
	        }
        }
        
        if (!_commonFunction) {
            if ((m_UniqueItems == null)
            		|| (!m_UniqueXml.equals(uniquePath))) {
            	m_UniqueItems = readXml(uniquePath, FAULT_ITEM_TAG, m_Context);
            }
            if (m_UniqueItems != null)
            	_item = findItem(m_UniqueItems, content.DisplayCode);
        }
        
        // The shared items are the fallback when the car file is missing, unparsable or has no
        // item with this code.
        if (_item == null) // If get not item from unique items.
        {
	        if (m_CommonItems != null)
	        	_item = findItem(m_CommonItems, content.DisplayCode);
        }
        
        
        if (_item != null)
        {
        	String _tag, _data;
            NodeList _items = _item.getChildNodes();
            for (int i = 0; i < _items.getLength(); i++)
            {
            	 if (m_StopGetContent) return;
                 Node _itemSec = _items.item(i);
         		_tag = _itemSec.getNodeName();
         		_data = "";
         		// Each child's value is the data of its first CDATA section; a child without one
         		// gives an empty string.
         		for (Node node = _itemSec.getFirstChild();
         				node != null && !m_StopGetContent; node = node.getNextSibling()) {
         			if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
             			CDATASection cdata = (CDATASection)node;
         				_data = cdata.getData();
         				break;
         			}
         		}
         		
         		if ("content".equals(_tag))
         			content.content = _data;
         		else if ("desc".equals(_tag))
         			content.Description = _data;
         		else if ("cause".equals(_tag))
         			content.Cause = _data.trim().split("\\.");
         		else if ("resolvent".equals(_tag))
         			content.Resolvent = _data.trim().split("\\.");
            }
        }
    }
    
    //find a item from node list which has same attribute of displayCode
    private Node findItem(NodeList list, String displayCode)
    {
    	Node _item = null;
    	NamedNodeMap _attributes;
        // The first element whose code attribute equals displayCode wins; null comes back when
        // none does.
        for (int i = 0; i < list.getLength(); i++)
        {
            _attributes = list.item(i).getAttributes();
            if (_attributes != null && _attributes.
            		getNamedItem("code").getNodeValue().equals(displayCode))
            {
                _item = list.item(i);
                break;
            }
        }
        return _item;
    }

    public String[] getFreezeItemString(String freezePath, String name) {
    	String _result = "";
    	// Parsed on the first call only, so that call's freezePath serves every later one.
    	if (m_FreezeItem == null)
    		m_FreezeItem = readXml(freezePath, FREEZE_ITEM_TAG, m_Context);
    	
    	for (int i = 0; i < m_FreezeItem.getLength(); i++) {
    		NamedNodeMap _map = m_FreezeItem.item(i).getAttributes();
            if (_map != null
            		&& _map.getNamedItem("name").getNodeValue().compareTo(name) == 0) {
            	String _item = _map.getNamedItem("display").getNodeValue();
            	
            	if (_item != null) {
                	// Matches are joined with "-" and split at the end: "A" and "B" build "A-B-",
                	// giving {"A", "B"}. A "-" inside a display value splits it too.
                	_result += _item;
                	_result += "-";
            	}
            }
    	}
    	
    	String[] _s = _result.split("-");
    	// No match gives {"Null"} rather than an empty array.
    	return (_result.equals("")) ? new String[] { "Null" } : _s;
    }
    
    public static String getFaultFile(Context context, int index) {
		String _name = null, param = "car";
    	NamedNodeMap _attributes = null;
    	String _language = Locale.getDefault().getLanguage();
    	
    	NodeList carList = readXml(Constant.CarType_Xml, param, context);
    	if (carList != null) {
    		if (index < carList.getLength()) {
    			// Car type 999 is used when the element has no non-empty xml attribute or reading
    			// it throws; getFaultContent treats that name as shared-file-only.
    			String _item = "999";
    			String _path = "malfunction_";
    			try {
        			Node node = carList.item(index);
        			_attributes = node.getAttributes();
    			} catch (Exception e) {
    			}
    			
    			try {
        			if (_attributes != null
        					&& _attributes.getNamedItem("xml") != null
        					&& _attributes.
    				getNamedItem("xml").getNodeValue().length() > 0) {
        				_item = _attributes.getNamedItem("xml").getNodeValue();
        			}
    			} catch (Exception e) {
    			}
    			
    			// Chinese locales get _zh, every other language _en; an index at or past the car
    			// count gives null.
    			if ("zh".equalsIgnoreCase(_language)) {
    				_path += _item + "_zh.xml";
    			} else {
    				_path += _item + "_en.xml";
    			}
    			_name = _path;
            }
    	}
    	
    	return _name;
    }
    
    //This function is used to get car type list
    public static String[] getCarTypeList(Context context) {
    	String _types = "";
    	String param = "car";
    	NamedNodeMap _attributes = null;
    	String _language = Locale.getDefault().getLanguage();
    	
    	NodeList carList = readXml(Constant.CarType_Xml, param, context);
    	// Names keep document order, so position i matches the index getFaultFile takes, as long
    	// as no name contains "-". A missing name attribute yields the text "null"; an unreadable
    	// or empty file gives null.
    	if (carList != null && carList.getLength() > 0) {
    		for (int i = 0; i < carList.getLength(); i++) {
    			Node node = carList.item(i);
    			String _item = "null";
    			if ("zh".equalsIgnoreCase(_language)) {
        			_attributes = node.getAttributes();
        			if (_attributes != null 
        					&& _attributes.getNamedItem("cn") != null) {
        				try {
        					_item = _attributes.getNamedItem("cn").getNodeValue();
        				} catch (Exception e) {
        				}
        			}
    			} else {
        			_attributes = node.getAttributes();
        			if (_attributes != null 
        					&& _attributes.getNamedItem("en") != null) {
        				try {
        					_item = _attributes.getNamedItem("en").getNodeValue();
        				} catch (Exception e) {
        				}
        			}
    			}
    			
    			_types += _item;
                _types += "-";  
    		}
    		String[] _s = _types.split("-");
    		return _s;
    	}
    	else
    		return null;
    }
    
}
