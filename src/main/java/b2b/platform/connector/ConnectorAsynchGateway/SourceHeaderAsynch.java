/*
 * Frames messages over another ISource using a length header. Reading takes headerLen bytes,
 * parses their hex text as the body length, and optionally skips a post-header. It then checks
 * that length against the receiver's minimum and maximum and returns exactly that many bytes.
 * Writing prepends the same kind of header. Bytes received from the wrapped source collect in
 * inBuff across calls, so surplus bytes from one read serve the next. lenConocida and tramaLen
 * carry a parsed header over to a later call when reading the body times out.
 */
package b2b.platform.connector.ConnectorAsynchGateway;

import b2b.util.BcdLib;
import b2b.util.Buffer;
import b2b.util.ISource;
import b2b.util.MyString;
import b2b.util.TimeOutException;
import b2b.util.log.Message;

import java.io.IOException;

import org.apache.log4j.Logger;

public class SourceHeaderAsynch implements ISource
{
        static Logger logger = Logger.getLogger(SourceHeaderAsynch.class);

        protected int headerLen = 0;
        /**
         * True once a header has been accepted and tramaLen holds the body length still to be
         * read. It is cleared after the body is returned or when a limit check fails.
         */
        protected boolean lenConocida = false;
        protected int tramaLen;
        /**
         * postHeader is the value written after the length header, and postHeaderLen is its width
         * in hex digits, not bytes.
         */
        protected int postHeader = 0;
        protected int postHeaderLen = 0;
        protected static final int BUFFERSIZE = 2048;
        protected Buffer inBuff = null;
        protected int size = BUFFERSIZE;

        protected ISource source;

        public SourceHeaderAsynch(int headerLen) throws Exception
        {
                this(null, headerLen, BUFFERSIZE, 0, 0);
                if(logger.isDebugEnabled())
                        logger.debug(Message.format("constructor de SourceHeader con headerLen "+headerLen));
        }

        public SourceHeaderAsynch(ISource source, int headerLen) throws Exception
        {
                this(source, headerLen, BUFFERSIZE, 0, 0);
                if(logger.isDebugEnabled())
                        logger.debug(Message.format("constructor de SourceHeader con source "+source+" y headerLen "+headerLen));
        }

        public SourceHeaderAsynch(ISource source, int headerLen, int postHeader, int postHeaderLen) throws Exception
        {
                this(source, headerLen, BUFFERSIZE, postHeader, postHeaderLen);
                if(logger.isDebugEnabled())
                        logger.debug(Message.format("constructor de SourceHeader con source "+source+" headerLen "+
				headerLen+" postHeader "+postHeader+" postHeaderLen "+postHeaderLen));
        }

        public SourceHeaderAsynch(ISource source, int headerLen, int size, int postHeader, int postHeaderLen) throws Exception
        {
                debug("SourceHeaderAsynch Constructor: source   ="+source);
                debug("SourceHeaderAsynch Constructor: headerLen="+headerLen);
                debug("SourceHeaderAsynch Constructor: size     ="+size);
                debug("SourceHeaderAsynch Constructor: postHeader     ="+postHeader);
                debug("SourceHeaderAsynch Constructor: postHeaderLen     ="+postHeaderLen);

                this.source = source;
                this.headerLen = headerLen;
                this.size = size;
		this.postHeader = postHeader;
		this.postHeaderLen = postHeaderLen; 

                // Holds received bytes not yet returned; sized by size, which defaults to
                // BUFFERSIZE.
                inBuff = new Buffer(size);

                if(logger.isDebugEnabled())
                        logger.debug(Message.format("constructor de SourceHeader con source "+source+", headerLen="+headerLen+" size="+size+" postHeader "+postHeader+" y postHeaderLEn "+postHeaderLen));
        }

        public void open(Object s) throws Exception
        {
                if(logger.isDebugEnabled())
                        logger.debug(Message.format("recibido objeto "+s));

                source.open(s);
                try
                {
                        // A fresh buffer on each open discards any bytes left over from a previous
                        // connection.
                        inBuff = new Buffer(size);
                }
                catch (Exception ex)
                {
                        throw new IOException(ex.getMessage());
                }
        }

        public byte[] read(int milis) throws Exception
        {
                debug("SourceHeader: READING!!!milis="+milis);

                byte[] linea=null;

                // A timeout while reading the body leaves lenConocida true, because the exception
                // skips the reset below. The next call therefore reads the body directly instead
                // of treating body bytes as a new header.
                if (lenConocida)
                {
                        linea = readLen(tramaLen,milis);
                }
                else
                {
                        byte[] header = readLen(headerLen,milis);

			// postHeaderLen counts hex digits, two per byte, so a width of 4 skips 2 bytes. The
			// skipped bytes are not checked.
			if(postHeaderLen > 0)
			{
				// ignoramos el postHeader !!! ojo con esto.....
				readLen(postHeaderLen/2,milis);
			}

                        // The header is rendered as hex text and parsed in base 16; hex text
                        // "012C" gives a body length of 300.
                        tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header),16);
                        lenConocida = true;


                        /** Check Even if Transaction Header Length is in allowed Limit */

                        if(tramaLen < ConnectorSocketBiAsynchReceiver.trxMinLength) {
                                if(logger.isDebugEnabled())
                                        logger.debug(Message.format("Socket Data Read: Transaction Header under limit "+ConnectorSocketBiAsynchReceiver.trxMinLength));

                                // Clearing the flag before closing means a rejected length is
                                // never reused by a later read.
                                lenConocida = false;
                                source.close();
                                throw new IOException("Transaction Header under limit "+ConnectorSocketBiAsynchReceiver.trxMinLength);
                        }

                        if(tramaLen > ConnectorSocketBiAsynchReceiver.trxMaxLength) {
                                if(logger.isDebugEnabled())
                                        logger.debug(Message.format("Socket Data Read: Transaction Header over limit "+ConnectorSocketBiAsynchReceiver.trxMaxLength));

                                lenConocida = false;
                                source.close();
                                throw new IOException("Transaction Header over limit "+ConnectorSocketBiAsynchReceiver.trxMaxLength);
                        }


                        linea = readLen(tramaLen,milis);
                }
                lenConocida=false;

                if (logger.isDebugEnabled())
                        logger.debug(Message.format("Bytes leidos (en hex) ["+BcdLib.bytes_hexStr(linea)+"]"));

                return linea;
        }

        public byte[] read() throws Exception
        {
                return read(0);
        }

        protected byte[] readLen(int len, int milis) throws Exception
        {
                if(logger.isDebugEnabled())
                        logger.debug(Message.format("readLen espera por ["+len+"] bytes. inBuff="+inBuff));

                // Buffered bytes are served first. A null result means not enough bytes are held
                // yet, so the wrapped source must be read.
                byte[] linea = inBuff.sub(len);
                if(linea != null)
                {
                        return linea;
                }

                long t1 = System.currentTimeMillis();
                // The deadline is measured from this point. With milis 0, as read() passes, t2
                // equals t1, so the loop makes one source read and then times out if still short.
                long t2 = t1 + milis;
                do
                {
                        inBuff.add(source.read(milis));
                        linea = inBuff.sub(len);
                        if(linea != null)
                        {
                                return linea;
                        }
                        t1 = System.currentTimeMillis();
                }
                while (t1 < t2);
                // Bytes already added stay in inBuff, so a retry continues from them rather than
                // losing data.
                throw new TimeOutException();
        }

        public void write(byte[] data) throws Exception
        {
                // The body length is written as hex text fitted to two digits per header byte. For
                // 300 bytes and headerLen 2, hex "12c" is fitted to 4 digits, the form read()
                // parses back.
                String strHeader = MyString.ajustaNum(Integer.toHexString(data.length),headerLen*2);

		/* para el header variable... */
		if(postHeaderLen > 0)
		{
			// Appends postHeader as postHeaderLen digits, matching the bytes that read() skips on
			// the receiving side.
			strHeader += MyString.ajustaNum(postHeader,postHeaderLen);
		}

                byte[] head = BcdLib.hexStr_bytes(strHeader);
                int largo = head.length;
                // The frame is the header bytes followed by the payload, sent in a single write.
                byte[] buffer = new byte[largo + data.length];

                System.arraycopy(head, 0, buffer, 0, largo);
                System.arraycopy(data, 0, buffer, largo, data.length);

                if (logger.isDebugEnabled())
                        logger.debug(Message.format("Bytes para escribir (en hex): largo data="+data.length+" header=["+BcdLib.bytes_hexStr(head)+"] data=["+BcdLib.bytes_hexStr(data)+"]"));

                source.write(buffer);
        }

        public void close() throws Exception
        {
                // Dropping the buffer discards unread bytes; open allocates a new one.
                inBuff = null;
                source.close();
        }

        @Override
        public String toString()
        {
                if(source !=null)
                        return this.getClass().getName()+":"+super.toString()+"->"+source.toString();
                return this.getClass().getName()+":"+super.toString();
        }

	/**
	 * Delegates to the wrapped source and returns null when none was given.
	 */
	public String getSource()
	{
		if(source != null)
		{
			return source.getSource();
		}

		return null;
	}
	
        public String getProtocol()
        {
                // Returns an empty string; no protocol name is reported.
                return "";
        }

        /**
         * Empty, so the debug calls in the main constructor produce no output; all real logging
         * goes through logger.
         */
        public void debug(String salida)
        {
        }

}
