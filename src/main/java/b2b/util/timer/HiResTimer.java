/*
 * Both methods read the monotonic nanoTime clock, so differences between readings are elapsed
 * time, but a single start value means nothing as a time of day.
 */
package b2b.util.timer;

/**
 * Mide tiempos transcurridos en milisegundos, con la resolucion de System.nanoTime.
 */
public class HiResTimer {
	/** @return la marca de tiempo actual, en milisegundos */
	public double start() {
		return System.nanoTime() / 1000000.0;
	}

	/** @return los milisegundos transcurridos desde la marca dada por start */
	public double end(double start) {
		return start() - start;
	}
}
