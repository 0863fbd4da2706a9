/*
 * Frames messages over another ISource by putting a binary length header of headerLen bytes in
 * front of each body. read() takes the header, parses it as a hex number, checks it against the
 * receiver's trxMinLength and trxMaxLength, and then returns exactly that many body bytes. Bytes
 * past the frame stay in inBuff for the next read. If the body read times out, lenConocida and
 * tramaLen keep the parsed length, so the next read continues with the body instead of a new
 * header. write() builds the same header.
 */
package b2b.platform.connector.ConnectorAsynchProvincial;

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

	/**
	 * Header size in bytes, not hex digits.
	 */
	protected int headerLen = 0;
	protected boolean lenConocida = false;
	protected int tramaLen;

	/**
	 * Default capacity of inBuff.
	 */
	protected static final int BUFFERSIZE = 2048;
	protected Buffer inBuff = null;
	protected int size = BUFFERSIZE;

	protected ISource source;

	/**
	 * Delegates with no inner source and the default buffer size.
	 */
	public SourceHeaderAsynch(int headerLen) throws Exception 
	{
		this(null, headerLen, BUFFERSIZE);
		if (logger.isDebugEnabled())
		{
			logger.debug(Message.format("constructor de SourceHeader con headerLen " + headerLen));
		}
	}

	public SourceHeaderAsynch(ISource source, int headerLen) throws Exception 
	{
		this(source, headerLen, BUFFERSIZE);
		if (logger.isDebugEnabled())
		{
			logger.debug(Message.format("constructor de SourceHeader con source "+source+" y headerLen "+headerLen));
		}
	}

	public SourceHeaderAsynch(ISource source, int headerLen, int size) throws Exception 
	{
		debug("SourceHeaderAsynch Constructor: source   ="+source);
		debug("SourceHeaderAsynch Constructor: headerLen="+headerLen);
		debug("SourceHeaderAsynch Constructor: size     ="+size);
		
		this.source = source;
		this.headerLen = headerLen;
		this.size = size;

		inBuff = new Buffer(size);
		
		if (logger.isDebugEnabled())
		{
			logger.debug(Message.format("constructor de SourceHeader con source " + source + ", headerLen=" + headerLen + " y size=" + size));
		}
	}

	public void open(Object obj) throws Exception 
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(Message.format("recibido objeto " + obj));
		}

		source.open(obj);

		try 
		{
			// A fresh buffer drops any bytes left from a previous connection, and so does the
			// length of a body not yet read.
			inBuff = new Buffer(size);
			lenConocida = false;
		} 
		catch (Exception e) 
		{
			throw new IOException(e.getMessage());
		}
	}

	public byte[] read(int milis) throws Exception 
	{
		debug("SourceHeader: READING!!!milis="+milis);
		
		byte[] linea = null;

		if (lenConocida) 
		{
			linea = readLen(tramaLen, milis);
		} 
		else 
		{
			byte[] header = readLen(headerLen, milis);
			// Example: with headerLen 2 and header bytes 0x01 0x2C, the hex string "012C" gives
			// 300 body bytes.
			tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header), 16);

			//check if not less then minimun
			if(tramaLen < ConnectorSocketBiAsynchReceiver.trxMinLength)
			{
				if (logger.isDebugEnabled())
					logger.debug(Message.format("Socket Data Read: Transaction Header under limit "+ConnectorSocketBiAsynchReceiver.trxMinLength));
				// The inner source is closed before throwing, so a bad header drops the
				// connection.
				source.close();
				throw new IOException("Transaction Header under limit " + ConnectorSocketBiAsynchReceiver.trxMinLength + ": " + tramaLen);
			}

			//check if not over maximun
			if(tramaLen > ConnectorSocketBiAsynchReceiver.trxMaxLength)
			{
				if (logger.isDebugEnabled())
					logger.debug(Message.format("Socket Data Read: Transaction Header over limit "+ConnectorSocketBiAsynchReceiver.trxMaxLength));
				source.close();
				throw new IOException("Transaction Header over limit " + ConnectorSocketBiAsynchReceiver.trxMaxLength + ": " + tramaLen);
			}

			lenConocida = true;
			linea = readLen(tramaLen, milis);
		}
		
		// Cleared only after a full body is read. A timeout thrown above leaves it set.
		lenConocida = false;
		if (logger.isDebugEnabled())
		{
			logger.debug(Message.format("Bytes leidos (en hex) [" + BcdLib.bytes_hexStr(linea) + "]"));
		}
		return linea;
	}

	/**
	 * With milis 0 the deadline equals the start time, so readLen makes a single inner read.
	 */
	public byte[] read() throws Exception 
	{
		return read(0);
	}

	/**
	 * First tries the bytes already buffered. Otherwise it appends inner reads until sub yields
	 * len bytes or the deadline passes. Each inner read gets the full milis, so the total wait can
	 * exceed milis.
	 */
	protected byte[] readLen(int len, int milis) throws Exception 
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(Message.format("readLen espera por [" + len + "] bytes. inBuff=" + inBuff));
		}
		byte[] linea = inBuff.sub(len);
		
		if (linea != null)
		{
			return linea;
		}

		long t1 = System.currentTimeMillis();
		long t2 = t1 + milis;
		do 
		{
			inBuff.add(source.read(milis));
			linea = inBuff.sub(len);
			if (linea != null)
			{
				return linea;
			}
			t1 = System.currentTimeMillis();
		} 
		while(t1 < t2);
		
		throw new TimeOutException();
	}

	public void write(byte[] data) throws Exception 
	{
		// Example: 300 data bytes give hex "12c", adjusted by MyString.ajustaNum to 4 digits for
		// headerLen 2, which makes 2 header bytes.
		String strHeader = MyString.ajustaNum(Integer.toHexString(data.length), headerLen * 2);
		byte[] head = BcdLib.hexStr_bytes(strHeader);

		int largo = (head.length + data.length);
		byte[] buffer = new byte[largo];
		System.arraycopy(head, 0, buffer, 0, head.length);
		System.arraycopy(data, 0, buffer, head.length, data.length);

		if (logger.isDebugEnabled())
		{
			logger.debug(Message.format("Bytes para escribir (en hex): largo data="+data.length+" header=["+BcdLib.bytes_hexStr(head)+"] data=["+BcdLib.bytes_hexStr(data)+"]"));
		}
		source.write(buffer);
	}

	/**
	 * Drops the buffer. open() creates a new one before the next read.
	 */
	public void close() throws Exception 
	{
		inBuff = null;
		source.close();
	}
	
	/**
	 * Chains the inner source's text after this one's when it is set.
	 */
	public String toString()
	{
		if (source != null) 
		{
			return getClass().getName() + ":" + super.toString () + "->" + source.toString ();
		}
		return getClass().getName() + ":" + super.toString();
	}

	public void debug(String str)
	{
	}
	
	public String getProtocol()
	{
		return "";
	}

	/**
	 * Delegates to the inner source, and returns null when there is none.
	 */
	public String getSource()
	{
		if (source != null)
		{
			return source.getSource();
		}

		return null;
	}
}
