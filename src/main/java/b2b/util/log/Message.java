/*
 * Builds log text and masks the values of a fixed set of field names. format prefixes a message
 * with identifiers read from an IsoCmd request. maskField keeps the start and end of two of those
 * fields and replaces any other field completely; any exception while masking is logged and turns
 * the value into "***".
 */
package b2b.util.log;

import b2b.platform.base.IsoCmd;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class Message {
    static Logger logger = Logger.getLogger(Message.class);

    /**
     * Field names that isSecret reports as secret; maskField treats b002 and b035 specially and
     * blanks every other name.
     */
    private static String[] secretos = {"b045","b035","CVV2","b002","b014"};


    public Message() {
    }

    /**
     *
     * @param strS String
     * @param requestIso ISOCmd
     * @return String
     */
    public static String format(String strS, IsoCmd requestIso)
    {
        // A request value that is missing becomes an empty string, so a request with none of the
        // three gives "[::] " in front of the text.
        String vtid = "",seqnum = "",transcode = "";
        if(requestIso.getString("VTID") != null)
            vtid = requestIso.getString("VTID");
        if(requestIso.getString("SeqNum") != null)
            seqnum = requestIso.getString("SeqNum");
        if(requestIso.getString("TransCode") != null)
            transcode = requestIso.getString("TransCode");

        strS = "[" + transcode + ":" + vtid + ":" + seqnum + "] " + strS;

        return (strS);
    }

    public static String format(String strS) {
        return strS;
    }

    public static boolean isSecret(String field){
        return( Arrays.asList(secretos).contains(field) );
    }

    public static String maskField(String field, String value){
        String nvalue = value;
        try{
            if (field.equals("b002")){
                // A value of 11 characters or fewer is returned unchanged; a 16-character value
                // "1234567890123456" becomes "123456******3456".
                if (nvalue.length()>11) nvalue = nvalue.substring(0,6) +  "******" + nvalue.substring(nvalue.length()-4);
            }else if(field.equals("b035")){
                // Keeps the first six characters and the four characters before the first '='. For
                // example, "1234567890123456=999" gives "123456******3456=********". If there is
                // no '=', the substring indexes go negative, the exception is caught and the
                // result is "***".
                if (nvalue.length()>11) nvalue = nvalue.substring(0,6) +  "******" + nvalue.substring(nvalue.indexOf("=")-4,nvalue.indexOf("=")) + "=********";
            }else{
                nvalue = "***";
            }

        } catch (Exception e) {
            // Also catches a null field or value, since field.equals or nvalue.length throws
            // before any masking happens.
            logger.error(format("Error enmascarando el campo  " + field) , e);
            nvalue = "***";

        }

        return nvalue;
    }

}
