package b2b.platform.base;

/**
 * Marca los mensajes que pueden ser respuesta (ver IsoCmd.isResponse).
 */
public interface IResponse {
}
