/*
 * Converts widget templates between component objects and XML through the DOM API. Import parses
 * the text, requires a widget root element and reads each top-level component with readComponent.
 * readComponent builds the component through the factory, applies properties and bindings, then
 * recurses into container children and attaches each one with constraints from readConstraints.
 * The first kept top-level component must be the root panel and later ones must be button groups.
 * Export mirrors that walk with writeComponent, passing each child the constraints its parent
 * stores, and serializes with two-space indentation.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.Insets;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes widget templates. The XML format:
 * <pre>
 * &lt;widget&gt;
 *   &lt;component key="rootPanel" name="root"&gt;          the root panel comes first
 *     &lt;property name="toolTip" value="..."/&gt;        any of the kind's properties
 *     &lt;binding target="enabled" expression="..."/&gt;  target: a property of this component
 *     &lt;component key="label" name="nameLabel"&gt;      children, in order
 *       &lt;constraints gridx="0" gridy="0" gridwidth="1" gridheight="1" anchor="17" fill="0"
 *                    insets="0,0,0,0" weightx="0" weighty="0" ipadx="0" ipady="0"/&gt;
 *       &lt;property name="text" value="Name"/&gt;
 *     &lt;/component&gt;
 *   &lt;/component&gt;
 *   &lt;component key="buttonGroup" name="choice"/&gt;    button groups follow the root panel
 * &lt;/widget&gt;
 * </pre>
 * Keys are WidgetComponentFactory's. A child of a grid container has its cell in
 * {@code constraints} (anchor and fill as in GridBagConstraints, insets "top,left,bottom,right");
 * a missing attribute or element takes the kind's default (WidgetUtils.getComponentDefaultConstraints).
 * A layer of a layered panel has {@code <constraints/>} or none. Property values are text, read by
 * the property's type (String, Integer, Boolean); missing properties keep their defaults. Writing
 * puts every property.
 */
public class WidgetExport {

  /**
   * With no processor, the first load error throws.
   */
  public static WidgetTemplate importWidget(String xml) throws Exception {
    return importWidget(xml, null);
  }

  /**
   * An unknown component kind, a bad property or a bad constraints value goes to errors, which
   * decides whether to skip it (a skipped constraints element leaves the kind's defaults); with no
   * processor it ends the load.
   */
  public static WidgetTemplate importWidget(String xml, LoadErrorProcessor errors) throws Exception {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    // DefaultHandler ignores warnings and recoverable errors instead of printing them; fatal parse
    // errors still throw from parse.
    builder.setErrorHandler(new DefaultHandler());
    Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    if (!"widget".equals(root.getTagName())) {
      throw new IllegalArgumentException("Not a widget template: <" + root.getTagName() + ">");
    }
    WidgetTemplate widget = null;
    for (Element e : elements(root, "component")) {
      WComponent c = readComponent(e, errors);
      // The first non-null component decides the template; if the first element is skipped, widget
      // stays null and the next component is checked as the root panel.
      if (widget == null) {
        if (!(c instanceof WRootPanel)) {
          throw new IllegalArgumentException("A widget template starts with its root panel");
        }
        widget = new WidgetTemplate((WRootPanel) c);
      } else if (c instanceof WButtonGroup) {
        widget.getButtonGroups().add((WButtonGroup) c);
      } else if (c != null) {
        throw new IllegalArgumentException("Not a button group: " + c);
      }
    }
    // Reached when there are no component elements or every one was skipped.
    if (widget == null) {
      throw new IllegalArgumentException("The widget template has no root panel");
    }
    return widget;
  }

  private static WComponent readComponent(Element e, LoadErrorProcessor errors) throws Exception {
    String name = e.getAttribute("name");
    WComponent c = WidgetComponentFactory.get(e.getAttribute("key"));
    if (c == null) {
      Exception ex = new IllegalArgumentException("Unknown component kind: " + e.getAttribute("key"));
      // When the processor returns true, this component and its whole subtree are skipped; the
      // callers drop the null.
      if (errors != null && errors.processComponentLoadError(ex, name)) {
        return null;
      }
      throw ex;
    }
    c.setName(name);
    for (Element p : elements(e, "property")) {
      String property = p.getAttribute("name");
      try {
        // getProperty throws for a name the kind does not define, so an unknown property lands in
        // the same catch as a bad value.
        Object old = c.getProperty(property);
        String text = p.getAttribute("value");
        // The text is converted by the type of the current default value: for a text field's
        // columns (default 0), value "12" becomes Integer 12, while "abc" throws
        // NumberFormatException. Boolean.valueOf never throws: any text other than "true" (in any
        // case) gives false.
        c.setProperty(property, old instanceof Integer ? Integer.valueOf(text) : old instanceof Boolean ? Boolean.valueOf(text) : text);
      } catch (RuntimeException ex) {
        // An accepted property error skips only that property; the component keeps its default.
        if (errors == null || !errors.processPropertyLoadError(ex, property, name)) {
          throw ex;
        }
      }
    }
    for (Element b : elements(e, "binding")) {
      // The target is not checked against the component's properties here.
      c.getBindings().add(new Binding(b.getAttribute("target"), b.getAttribute("expression")));
    }
    // Children are read only for containers; component elements nested in any other kind are
    // ignored.
    if (c instanceof WContainer) {
      WContainer container = (WContainer) c;
      for (Element ce : elements(e, "component")) {
        // Recursion: nested errors go through the same processor, and a skipped child comes back
        // null and is left out.
        WComponent child = readComponent(ce, errors);
        if (child != null) {
          WConstraints cs;
          try {
            // Constraints are read only once the child exists, because their defaults depend on
            // the child's key and the parent's layout.
            cs = readConstraints(ce, child.getKey(), container.getLayout());
          } catch (RuntimeException ex) {
            if (errors == null || !errors.processPropertyLoadError(ex, "constraints", child.getName())) {
              throw ex;
            }
            // Falling back to the kind's defaults keeps the child in the container even when its
            // constraints were rejected.
            cs = WidgetUtils.getComponentDefaultConstraints(child.getKey(), container.getLayout());
          }
          // Children are added in document order, which the container keeps and export writes
          // back.
          container.add(child, cs);
        }
      }
    }
    return c;
  }

  /**
   * Starts from the kind's defaults and overrides only the attributes present, using only the
   * first constraints element. Under a layered layout the defaults are plain WConstraints, so any
   * constraints element is ignored.
   */
  private static WConstraints readConstraints(Element e, String key, int layout) {
    WConstraints cs = WidgetUtils.getComponentDefaultConstraints(key, layout);
    List<Element> found = elements(e, "constraints");
    if (found.isEmpty() || !(cs instanceof WGridConstraints)) {
      return cs;
    }
    Element x = found.get(0);
    WGridConstraints c = (WGridConstraints) cs;
    c.setGridx(attribute(x, "gridx", c.getGridx()));
    c.setGridy(attribute(x, "gridy", c.getGridy()));
    c.setGridwidth(attribute(x, "gridwidth", c.getGridwidth()));
    c.setGridheight(attribute(x, "gridheight", c.getGridheight()));
    c.setAnchor(attribute(x, "anchor", c.getAnchor()));
    c.setFill(attribute(x, "fill", c.getFill()));
    c.setWeightx(attribute(x, "weightx", c.getWeightx()));
    c.setWeighty(attribute(x, "weighty", c.getWeighty()));
    c.setIpadx(attribute(x, "ipadx", c.getIpadx()));
    c.setIpady(attribute(x, "ipady", c.getIpady()));
    if (x.hasAttribute("insets")) {
      // Needs at least four comma-separated integers (top, left, bottom, right); "1, 2,3,4" works
      // because of trim, extra parts are ignored, and fewer parts throw
      // ArrayIndexOutOfBoundsException, which the caller hands to the processor.
      String[] i = x.getAttribute("insets").split(",");
      c.setInsets(new Insets(Integer.parseInt(i[0].trim()), Integer.parseInt(i[1].trim()), Integer.parseInt(i[2].trim()), Integer.parseInt(i[3].trim())));
    }
    return c;
  }

  private static int attribute(Element e, String name, int defaultValue) {
    // An empty or non-numeric attribute makes parseInt throw NumberFormatException.
    return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : defaultValue;
  }

  /**
   * Only direct children, in document order. getElementsByTagName would also return nested
   * elements, so a container's grandchildren would be read twice.
   */
  private static List<Element> elements(Element parent, String tag) {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
        list.add((Element) n);
      }
    }
    return list;
  }

  /**
   * Writes the template in the format importWidget reads.
   */
  public static String exportWidget(WidgetTemplate widget) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("widget");
    doc.appendChild(root);
    // The root panel is written first and the button groups after it, the order importWidget
    // requires; top-level components get no constraints element.
    root.appendChild(writeComponent(doc, widget.getRootPanel(), null));
    for (WButtonGroup g : widget.getButtonGroups()) {
      root.appendChild(writeComponent(doc, g, null));
    }
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    // Sets two-space indentation; this output key is recognised by the JDK's default transformer.
    t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    StringWriter out = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(out));
    return out.toString();
  }

  private static Element writeComponent(Document doc, WComponent c, WConstraints cs) {
    Element e = doc.createElement("component");
    e.setAttribute("key", c.getKey());
    e.setAttribute("name", c.getName());
    // A child of a layered panel has plain WConstraints and gets an empty constraints element,
    // which import accepts and ignores.
    if (cs != null) {
      Element x = doc.createElement("constraints");
      if (cs instanceof WGridConstraints) {
        WGridConstraints g = (WGridConstraints) cs;
        Insets i = g.getInsets();
        x.setAttribute("gridx", "" + g.getGridx());
        x.setAttribute("gridy", "" + g.getGridy());
        x.setAttribute("gridwidth", "" + g.getGridwidth());
        x.setAttribute("gridheight", "" + g.getGridheight());
        x.setAttribute("anchor", "" + g.getAnchor());
        x.setAttribute("fill", "" + g.getFill());
        x.setAttribute("insets", i.top + "," + i.left + "," + i.bottom + "," + i.right);
        x.setAttribute("weightx", "" + g.getWeightx());
        x.setAttribute("weighty", "" + g.getWeighty());
        x.setAttribute("ipadx", "" + g.getIpadx());
        x.setAttribute("ipady", "" + g.getIpady());
      }
      e.appendChild(x);
    }
    // Every property is written, defaults included, as String.valueOf text, which import converts
    // back by the type of the default.
    for (Map.Entry<String, Object> p : c.getProperties().entrySet()) {
      Element x = doc.createElement("property");
      x.setAttribute("name", p.getKey());
      x.setAttribute("value", String.valueOf(p.getValue()));
      e.appendChild(x);
    }
    for (Binding b : c.getBindings()) {
      Element x = doc.createElement("binding");
      x.setAttribute("target", b.getTarget());
      x.setAttribute("expression", b.getExpression());
      e.appendChild(x);
    }
    if (c instanceof WContainer) {
      WContainer container = (WContainer) c;
      // getChildren returns a copy in insertion order, and each child is written with the
      // constraints its parent stores for it.
      for (WComponent child : container.getChildren()) {
        e.appendChild(writeComponent(doc, child, container.getChildConstraints(child)));
      }
    }
    return e;
  }
}
