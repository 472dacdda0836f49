// Stand-in for the host server's widget template XML: <widget name=".."><rootPanel ..><label name=".." text=".."/>..</rootPanel></widget>.
package com.renretec.aggregate.common.widget;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WidgetExport {
  /**
   * Elements named label, textField or textArea become text components; others plain components.
   */
  public static WidgetTemplate importWidget(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
    if(stream == null) {
      throw new IOException("Widget template not found");
    }
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
    Element root = doc.getDocumentElement();
    WidgetTemplate template = new WidgetTemplate();
    template.setName(root.getAttribute("name"));
    NodeList panels = root.getElementsByTagName(WRootPanel.TYPE);
    if(panels.getLength() > 0) {
      WRootPanel panel = new WRootPanel();
      read((Element) panels.item(0), panel);
      template.setRootPanel(panel);
    }
    return template;
  }

  private static void read(Element element, WComponent component) {
    for(int i = 0; i < element.getAttributes().getLength(); i++) {
      Node a = element.getAttributes().item(i);
      component.getAttributes().put(a.getNodeName(), a.getNodeValue());
    }
    NodeList nodes = element.getChildNodes();
    for(int i = 0; i < nodes.getLength(); i++) {
      if(nodes.item(i) instanceof Element) {
        Element child = (Element) nodes.item(i);
        String type = child.getTagName();
        WComponent c = type.startsWith("label") || type.startsWith("text") ? new WTextComponent(type) : new WComponent(type);
        read(child, c);
        component.add(c);
      }
    }
  }

  public static String exportWidget(WidgetTemplate template) {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = doc.createElement("widget");
      if(template.getName() != null) {
        root.setAttribute("name", template.getName());
      }
      doc.appendChild(root);
      write(doc, root, template.getRootPanel());
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter sw = new StringWriter();
      t.transform(new DOMSource(doc), new StreamResult(sw));
      return sw.toString();
    } catch(Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static void write(Document doc, Element parent, WComponent component) {
    Element e = doc.createElement(component.getType());
    for(Map.Entry<String, String> a : component.getAttributes().entrySet()) {
      e.setAttribute(a.getKey(), a.getValue());
    }
    parent.appendChild(e);
    for(WComponent child : component.getChildren()) {
      write(doc, e, child);
    }
  }
}
