/*
 * Loads one XML document into memory when constructed and finds query definitions in it by id with
 * XPath. getSp returns every query under the /db/sps/sp element with a given id as a list of name
 * and value pairs. getQuery returns the single pair under /db/querys/query with a given id. Both
 * throw NonUniqueElement when more than one element matches the id.
 */
package b2b.util.xmldb;

import b2b.util.Util;
import b2b.util.log.Message;

import electric.xml.Document;
import electric.xml.Element;
import electric.xml.Elements;
import electric.xml.XPath;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class XMLquery implements IBase{
  static Logger logger = Logger.getLogger(XMLquery.class);
  
  /**
   * Every lookup starts from this root; fileName only feeds error messages and toString.
   */
  Element root=null;
  private String fileName;
  
  public XMLquery (String path)  throws Exception{
    
	  if (logger.isDebugEnabled()) {
		  logger.debug(Message.format("parametros (String) path=" + path));
	  }
	  //se pone nombre de archivo y se carga en memoria
	  fileName = path;
	  // The path is opened through Util.getInputStreamFromResource instead of directly as a file.
	  root=new Document( Util.getInputStreamFromResource(path) ).getRoot();	  
  }

  
  public XMLquery(File xmlFile) throws Exception{
    
	  fileName = xmlFile.getAbsolutePath();
	  if (logger.isDebugEnabled()) {
		  logger.debug(Message.format("parametros (File) xmlFile=" + fileName));
	  }
	  root=new Document(xmlFile).getRoot();
	  
  }
  

  public  ArrayList getSp(String spId)  throws Exception{
    ArrayList array=null;

    // The id is placed inside a single-quoted XPath literal, so it must match the id attribute
    // text exactly.
    Elements sps =root.getElements(new XPath("/db/sps/sp[@id='"+spId+"']"));
    if (sps==null){
        throw new Exception("XML Error: No se encontro el sp " + spId + " archivo " + fileName);
    }
    
    if (sps.size() >1){
        throw new NonUniqueElement();
    }
    
    Element sp = sps.next();
    if (sp==null ){
        // A null from next() means nothing matched the id, which is reported as a structure error.
        throw new Exception("XML Error: Estructura incorrecta dentro del sp " + spId + " archivo " + fileName);
    }
    
    Elements querys=sp.getElements( new XPath("./querys/query") );
    if ( querys==null || querys.size()<1) {
      throw new Exception("XML Error: Estructura incorrecta en los querys del " + spId + " archivo " + fileName);
    }

    array = new ArrayList();
		// Index 0 holds null, so query positions start at 1; for example, two queries give [null,
		// pair1, pair2], with size 3, in document order.
		array.add(null);
		
    while (querys.hasMoreElements()){
    		Element query = querys.next();   
			// Each pair takes the text of the query-name and query-value children of one query
			// element.
			array.add(new XPair(query.getTextString("query-name"),query.getTextString("query-value")));
			if (logger.isDebugEnabled()) {
				logger.debug( Message.format( "agregando query " + query.getTextString("query-value")) );
			}
    }
    return array;
  }
  
  public XPair getQuery(String queryId) throws Exception
    {
		String METODO = "getQuery";
        Elements querys =root.getElements(new XPath("/db/querys/query[@id='"+queryId+"']") );
        
        //busco el query en el archivo
        if (querys==null){
            throw new Exception("XML Error: No se encontro el query " + queryId + " archivo " + fileName);
        }
        if (querys.size()>1){
            throw new NonUniqueElement();
        }
        Element query = querys.next();
        if (query==null){
            // No element matched queryId, so next() returned null.
            throw new Exception("XML Error: Estructura incorrecta dentro del query " + queryId + " archivo " + fileName);
        }else{
            XPair qy = new XPair(query.getTextString("query-name"),query.getTextString("query-value"));
            return qy;
        }
    }

  public String toString(){
    return "XMLquery="+fileName;
  }

}
