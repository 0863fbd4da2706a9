/*
 * Redirects System.out to an append-mode log file named by the given prefix plus the current
 * month-day string and .log, and can switch to a new file when that string changes. The
 * constructor opens the first file; Alive starts a background thread that checks the date every
 * precision milliseconds, and Dead ends that loop after its current sleep.
 */
package b2b.util;

import java.io.FileOutputStream;
import java.io.PrintStream;

/****************************************************************
 *
 *	Descripcion : Clase que redirige la salida estandar a un archivo
 *		de log distinto por cada dia.
 *
 *******************************************************************************/
public class LogFile implements Runnable {

	private String FileName = null;
	private String MMdd;
	private int precision;
	private volatile boolean running = false;
	/** El archivo del dia al que va System.out */
	private PrintStream salida;
	private Thread t;

	public LogFile(String Path,String FileName){
        this(Path+FileName);
	}
    public LogFile(String FileName) {

        final String METODO = "Constructor";
        this.FileName = FileName;
        MMdd = new Fecha("PRT").getDateTime("MMdd");
        try {
            System.setOut(salida = new PrintStream(new FileOutputStream(FileName + MMdd + ".log", true)));
        } catch (Exception e) {
        	Debug.showErr(e, "",
					this.getClass().getName(), METODO,
					"No se pudo crear el Log file.");
        }
    }

	public void Alive(int precision) {
		if (!running) {
			this.precision = precision;
			t = new Thread(this);
			t.start();
		}
	}

	public void Dead() {
		running = false;
	}

	public void run() {

		final String METODO = "run";
		String temp = null;
		running = true;
		do {
			temp = new Fecha("PRT").getDateTime("MMdd");
			// The new stream is installed in System.out before the old one is closed, so
			// System.out never points at a closed stream.
			if (MMdd == null ? temp != null : !MMdd.equals(temp)) {
				MMdd = temp;
				try {
					PrintStream anterior = salida;
					System.setOut(salida = new PrintStream(new FileOutputStream(
							FileName + MMdd + ".log", true)));
					if (anterior != null) anterior.close();
				} catch (Exception e) {
					Debug.showErr(e, "",
							this.getClass().getName(),
							METODO,
							"No se pudo crear el Log file.");
					// If the new file cannot be opened the thread stops and System.out keeps the
					// previous stream.
					Dead();
				}
			}
			delay(precision);
		} while (running);
	}

	private void delay(long milis) {
		try {
			Thread.sleep(milis);
		}
		catch (Exception e) {}
	}
}
