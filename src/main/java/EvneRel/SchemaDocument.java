/*
 * parse reads every Schema element, collecting entity types per namespace, complex types and
 * entity sets. It then resolves inheritance by copying each base's keys and members into the
 * derived type, and moves properties typed as a complex type from the property list to
 * entityInstances. Types are keyed by full name, Namespace.Name, which is also how BaseType and
 * property types refer to them. Any failure while parsing becomes a SchemaException with code 500.
 */
package EvneRel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parsed $metadata (OData CSDL) document: its schemas with their entity types, its complex
 * types, and the entity sets of its container (name and full type name).
 */
class SchemaDocument {
    /**
     * One EntitySet per Schema element, named by its Namespace and holding that schema's entity
     * types.
     */
    final List<EntitySet> entitySets = new ArrayList<>();
    final Hashtable<String, EntityType> complexTypes = new Hashtable<>();
    /**
     * [Name, EntityType] pairs for each EntitySet element, with the type kept as its full-name
     * string.
     */
    final List<String[]> containerSets = new ArrayList<>();

    static SchemaDocument parse(String xml) throws SchemaException {
        SchemaDocument doc = new SchemaDocument();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace-aware parsing is needed for getElementsByTagNameNS in children to match by
            // local name.
            f.setNamespaceAware(true);
            Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            Hashtable<String, EntityType> all = new Hashtable<>();
            for (Element schema : children(root, "Schema")) {
                EntitySet set = new EntitySet(schema.getAttribute("Namespace"));
                doc.entitySets.add(set);
                for (Element t : children(schema, "EntityType")) {
                    EntityType et = readType(t);
                    set.entityTypes.put(set.namespace + "." + et.name, et);
                    all.put(set.namespace + "." + et.name, et);
                }
                for (Element t : children(schema, "ComplexType")) {
                    doc.complexTypes.put(set.namespace + "." + t.getAttribute("Name"), readType(t));
                }
                // children searches all descendants, so EntitySet elements nested in an
                // EntityContainer are found too.
                for (Element s : children(schema, "EntitySet")) {
                    doc.containerSets.add(new String[] {s.getAttribute("Name"), s.getAttribute("EntityType")});
                }
            }
            // Complex types join the lookup so their inheritance resolves too; a complex type with
            // the same full name as an entity type replaces it here.
            all.putAll(doc.complexTypes);
            for (EntityType et : all.values()) {
                // Walks the BaseType chain. A type with no base looks up the text null, and since
                // every full name contains a dot, that ends the walk. For C based on B based on A,
                // the members end up as A's, then B's, then C's.
                for (EntityType base = all.get(String.valueOf(et.baseType)); base != null; base = all.get(String.valueOf(base.baseType))) {
                    for (String k : base.keys) {
                        if (!et.keys.contains(k)) {
                            // Each inherited key is put at index 0 in turn, so a direct base with
                            // keys k1, k2 and a type without keys gives k2, k1.
                            et.keys.add(0, k);
                        }
                    }
                    merge(et.properties, base.properties);
                    merge(et.navigationProperties, base.navigationProperties);
                }
            }
            for (EntityType et : all.values()) {
                for (EntityProperty p : new ArrayList<>(et.properties)) {
                    // p.type must be the full name, e.g. Ns.Address, to match a complex type.
                    if (doc.complexTypes.containsKey(p.type)) {
                        et.properties.remove(p);
                        et.entityInstances.add(new EntityInstance(p.name, p.type));
                    }
                }
            }
        } catch (Exception e) {
            throw new SchemaException("500", "Can't read $metadata: " + StringUtils.getMessage(e), e);
        }
        return doc;
    }

    /** Puts the base's members that the type lacks in front of its own. */
    private static void merge(List<EntityProperty> own, List<EntityProperty> base) {
        List<EntityProperty> missing = new ArrayList<>();
        for (EntityProperty b : base) {
            boolean found = false;
            for (EntityProperty p : own) {
                // A member of the same name in the derived type overrides the base's member and
                // keeps its place.
                if (p.name.equals(b.name)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                missing.add(b);
            }
        }
        // Missing members keep the base's order and go in front.
        own.addAll(0, missing);
    }

    private static EntityType readType(Element t) {
        EntityType et = new EntityType(t.getAttribute("Name"));
        // null when there is no BaseType attribute.
        et.baseType = t.hasAttribute("BaseType") ? t.getAttribute("BaseType") : null;
        // PropertyRef sits under Key and is still found, because children searches at any depth.
        for (Element k : children(t, "PropertyRef")) {
            et.keys.add(k.getAttribute("Name"));
        }
        for (Element p : children(t, "Property")) {
            et.properties.add(new EntityProperty(p.getAttribute("Name"), p.getAttribute("Type")));
        }
        for (Element p : children(t, "NavigationProperty")) {
            et.navigationProperties.add(new EntityProperty(p.getAttribute("Name"), p.getAttribute("Type")));
        }
        return et;
    }

    /** The elements of that local name anywhere below e. */
    private static List<Element> children(Element e, String localName) {
        // Matches any namespace at any depth, in document order.
        NodeList list = e.getElementsByTagNameNS("*", localName);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            out.add((Element) list.item(i));
        }
        return out;
    }
}
