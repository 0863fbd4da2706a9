/*
 * Contract for turning an IsoCmd into a frame's bytes and back again, driven by a protocol
 * definition file. The decode overloads either return an IsoCmd or fill in the one passed in, and
 * can be told which message id to expect.
 */
package b2b.platform.base;

/**
 * Convierte entre la trama de un protocolo y un IsoCmd, segun el archivo XML que define el protocolo.
 */
public interface IFormatter {
	public void setXMLFile(String xmlFile) throws Exception;

	public byte[] encode(IsoCmd ic) throws Exception;

	public IsoCmd decode(byte[] trama) throws Exception;

	public IsoCmd decode(byte[] trama, String msgId) throws Exception;

	public void decode(byte[] trama, IsoCmd ic) throws Exception;

	public void decode(byte[] trama, IsoCmd ic, String msgId) throws Exception;
}
