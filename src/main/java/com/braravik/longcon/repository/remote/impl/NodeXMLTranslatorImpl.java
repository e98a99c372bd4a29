/*
 * Copies a content node's property values into a DOM document and rebuilds a content node tree
 * from XML. Export walks the category's remote properties, each naming an element path below the
 * element with ID "node", and appends one value element per bound value or the property's default.
 * Import parses the XML with external entities switched off, then recursively sets properties from
 * "property" children and replaces the node's children with one new node per "node" child. The
 * manager supplies node definitions during import; the category supplies the property mappings
 * used by export and by the lazily built key maps.
 */
package com.braravik.longcon.repository.remote.impl;

import com.braravik.longcon.repository.Node;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.NodeIterator;
import com.braravik.longcon.repository.Property;
import com.braravik.longcon.repository.PropertyType;
import com.braravik.longcon.repository.Value;
import com.braravik.longcon.repository.ValueFormatException;
import com.braravik.longcon.repository.remote.RemoteCategory;
import com.braravik.longcon.repository.remote.RemoteProperty;
import com.braravik.longcon.repository.remote.ext.RemoteManagerExt;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StreamUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>Title: NodeXMLTranslatorImpl</p>
 * <p>Description: 节点元素属性、关系转换XML</p>
 */
public class NodeXMLTranslatorImpl {

  private static final Log log = LogFactory.getLog(NodeXMLTranslatorImpl.class);

  private RemoteManagerExt manager;
  private RemoteCategory category;
  private Map<String, String> remoteKeyMap;
  private Map<String, String> localKeyMap;

  public NodeXMLTranslatorImpl(RemoteManagerExt manager, RemoteCategory category) {
    this.manager = manager;
    this.category = category;
  }

  /**
   * For a remote ID such as "a\b\c", the search starts at the element with ID "node", takes the
   * first a below it, then the first b below that, then the first c, and the values are appended
   * under c.
   */
  public void exportXML(Node content, Document document) throws ParserConfigurationException {
    //建立元素属性节点
    for (Iterator iterator = category.getProperties(); iterator.hasNext(); ) {
      RemoteProperty property = (RemoteProperty) iterator.next();
      String remoteID = property.getPropertyID();
      String localID = property.getBindingProperty();
      Property pro = content.getProperty(localID);
      //解析property ID格式，分解出NODE层级与属性名称
      String[] elemNames = remoteID.split("\\\\");
      //过滤出ROOT下的元素位置
      Element element = document.getElementById("node");
      // getElementsByTagName searches all descendants, not only direct children, so each step
      // takes the first match at any depth below the current element.
      for (int i = 0; i < elemNames.length; i++) {
        NodeList list = element.getElementsByTagName(elemNames[i]);
        element = (Element)list.item(0);
      }
      //保存属性值
      if (localID != null) {
        Value[] values = pro.getValues();
        for (int i = 0; i < values.length; i++) {
          element.appendChild(renderValue(document, values[i]));
        }
      } else {
        String defaultValue = property.getDefaultValue();
        element.appendChild(renderValue(document, defaultValue));
      }
    }
  }

  public void importXML(Node content, String xml, String encoding) throws ParserConfigurationException, IOException,
      SAXException {
    //获取解析工厂
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    //不解析外部实体
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setExpandEntityReferences(false);
    // The factory is configured before this check, so a null string just returns without parsing
    // or touching the content.
    if (xml == null) {
      return;
    }
    //解析XML字符串
    importXML(content, dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(encoding))));
  }

  /**
   * A document without a root element leaves the content unchanged.
   */
  public void importXML(Node content, Document document) {
    Element root = document.getDocumentElement();
    if (root == null) {
      return;
    }
    importXML(content, root);
  }

   /**
    * Applies one element to one content node: properties first, then all existing children are
    * deleted and recreated from the element's "node" children, recursing into each new child so
    * the whole subtree is rebuilt.
    */
   private void importXML(Node content, Element root){
    if (root == null) {
      return;
    }
    // Only the direct child property elements belong to this content.
    NodeList properties = root.getChildNodes();
    for (int i = 0; i < properties.getLength(); i++) {
      if (!"property".equals(properties.item(i).getNodeName())) continue;
      Element propElem = (Element) properties.item(i);
      Property property = content.getProperty(propElem.getAttribute("name"));
      // Unlike the property loop, this search covers all descendants, so value elements nested
      // deeper inside the property element are read too, in document order.
      NodeList valueNodes = propElem.getElementsByTagName("value");
      // Properties named in the XML but absent from the content are skipped.
      if (valueNodes == null || property == null) {
        continue;
      }
      //读取属性的所有数值
      String[] values = new String[valueNodes.getLength()];
      for (int j = 0; j < valueNodes.getLength(); j++) {
        Element valueNode = (Element) valueNodes.item(j);
        if(valueNode.getChildNodes().getLength()>0){
          values[j] = valueNode.getFirstChild().getNodeValue();
        }
      }
      //保存属性值
      try {
        content.setProperty(property.getID(), values, property.getType());
      } catch (IllegalArgumentException ex) {
        log.error(ex.getMessage());
      } catch (ValueFormatException ex) {
        log.error(ex.getMessage());
      }
    }
    //先删除现有关联元素
    NodeIterator<?> nodes = content.getNodes();
    while (nodes.hasNext()) {
      content.getRepository().delete(nodes.nextNode());
    }
    // Only the direct child node elements become children of this content.
    NodeList children = root.getChildNodes();
    for(int i=0;i<children.getLength();i++){
      if (!"node".equals(children.item(i).getNodeName())) continue;
      Element nodeElem = (Element) children.item(i);
      // The definition comes from the "definition" attribute and the child name from "name"; when
      // addNode returns null that subtree is skipped.
      NodeDefinition definition = manager.getRepository().getDefinitionManager().getDefinition(nodeElem.getAttribute("definition"));
      Node node = content.addNode(definition, nodeElem.getAttribute("name"));
      if(node != null){
        importXML(node, nodeElem);
      }
    }
  }

  /**
   * Binary values are read to the end of their stream and written as Base64 text; other types use
   * their string form. On an IOException the stack trace is printed and the value element is
   * returned empty.
   */
  private Element renderValue(Document document, Value value) {
    Element valueElem = document.createElement("value");
    //转换二进制 (类型2)
    if (value.getType() == PropertyType.BINARY) {
      try {
        InputStream is = value.getStream();
        DataInputStream dis = new DataInputStream(is);
        byte[] imageBuffer = StreamUtils.copyToByteArray(dis);
        String textString = Base64.encode(imageBuffer);
        is.close();
        valueElem.appendChild(document.createTextNode(textString));
        return valueElem;
      } catch (IOException e) {
        e.printStackTrace();
        return valueElem;
      }
    } else {
      valueElem.appendChild(document.createTextNode(value.getString()));
      return valueElem;
    }
  }

  private Element renderValue(Document document, String value) {
    Element valueElem = document.createElement("value");
    valueElem.appendChild(document.createTextNode(value));
    return valueElem;
  }

  /**
   * Builds, on the first call only, two maps from the category's properties: remote property ID to
   * bound content property, and the reverse. The remote map doubles as the built flag, so both are
   * filled together and later calls return the cached remote map. With duplicate keys the property
   * iterated last wins.
   */
  private Map<String, String> getPropertyMap() {
    if (remoteKeyMap != null) {
      return remoteKeyMap;
    }
    remoteKeyMap = new HashMap<String, String>();
    localKeyMap = new HashMap<String, String>();
    Iterator iterator = category.getProperties();
    while (iterator.hasNext()) {
      RemoteProperty property = (RemoteProperty) iterator.next();
      remoteKeyMap.put(property.getPropertyID(), property.getBindingProperty());
      localKeyMap.put(property.getBindingProperty(), property.getPropertyID());
    }
    return remoteKeyMap;
  }

}
