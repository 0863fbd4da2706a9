package b2b.util.xmldb;

/**
 * Marks the classes that read the XML query file: Jdbc and XMLquery.
 */
public interface IBase {
}
