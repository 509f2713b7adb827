/*
 * openResource fetches a script's text by name, and readRows turns that XML into MetadataRow
 * values, one per attr or input element, in document order and at any depth. Only an element's own
 * attributes feed its row; nested text is ignored.
 */
package EvneRel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the bundled scripts of SchemaCatalog. Each attr element of a script's info is a data row
 * and each input element an input row: info:type, info:name (name), info:datatype (xs:type),
 * info:iskey (key), and every other attribute under its own name.
 */
class ResourceLoader {
    private final DataConnection dataSource;

    ResourceLoader(DataConnection dataSource, Object options) {
        this.dataSource = dataSource;
    }

    /** The text of a bundled script by file name; a SchemaException when there is none. */
    String openResource(String name) throws SchemaException {
        String script = SchemaCatalog.getOffice365().getTable(name);
        if (script == null) {
            throw new SchemaException("404", "No bundled script " + name + ".");
        }
        return script;
    }

    List<MetadataRow> readRows(String script) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        List<MetadataRow> rows = new ArrayList<>();
        // getElementsByTagName("*") returns every element below the root in document order, so
        // nesting doesn't matter; the root itself is not included.
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (!e.getTagName().equals("attr") && !e.getTagName().equals("input")) {
                continue;
            }
            MetadataRow row = new MetadataRow();
            NamedNodeMap attributes = e.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                Node n = attributes.item(a);
                // The raw attributes are copied first, and the info: values are set after them.
                row.set(n.getNodeName(), n.getNodeValue());
            }
            row.set("info:type", e.getTagName().equals("attr") ? "data" : "input");
            // getAttribute gives an empty string when name is absent.
            row.set("info:name", e.getAttribute("name"));
            // The parser is not namespace-aware, so xs:type is matched as a literal attribute
            // name. Example: <attr name="Id" xs:type="int" key="true"/> gives info:type data,
            // info:name Id, info:datatype int and info:iskey true; without those attributes the
            // defaults string and false apply.
            row.set("info:datatype", e.hasAttribute("xs:type") ? e.getAttribute("xs:type") : "string");
            row.set("info:iskey", e.hasAttribute("key") ? e.getAttribute("key") : "false");
            rows.add(row);
        }
        return rows;
    }
}
