/*
 * Formats the current moment in a time zone that is fixed when the object is built.
 */
package b2b.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * La fecha y hora actuales en una zona horaria (por ejemplo "PRT").
 */
public class Fecha {
	private final TimeZone zona;

	public Fecha(String zona) {
		// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so a misspelled
		// zone formats in GMT and does not fail.
		this.zona = TimeZone.getTimeZone(zona);
	}

	/** La fecha y hora actuales con el patron de SimpleDateFormat dado, por ejemplo "MMdd". */
	public String getDateTime(String patron) {
		// A new formatter is made on every call, so no formatter state is shared between calls or
		// between threads that use the same Fecha.
		SimpleDateFormat formato = new SimpleDateFormat(patron);
		formato.setTimeZone(zona);
		return formato.format(new Date());
	}
}
