package b2b.util.xmldb;

/**
 * Marks the classes that run the queries of the XML query file.
 */
public interface Querys {
}
