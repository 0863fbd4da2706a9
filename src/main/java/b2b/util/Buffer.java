/*
 * Growable byte queue: add appends at the end, and the removing methods take bytes from the front
 * and then shift the rest down to index 0. The array data and the count size are the only state
 * the methods share, and every method assumes the valid bytes are data[0..size). Removing and
 * reading methods return new arrays, so arrays already handed out never change. No method is
 * synchronized.
 */
package b2b.util;

import java.util.ArrayList;

/**
 * Buffer de bytes: add agrega al final y sub, getField y el resto toman desde el inicio. La
 * capacidad inicial crece cuando hace falta.
 */
public class Buffer {
	/**
	 * Storage array; only the first size bytes are valid, and the rest is spare capacity.
	 */
	private byte[] data;
	private int size = 0;

	public Buffer(int capacity) {
		// Capacity is never below 16, so new Buffer(0), or a negative capacity, still starts with
		// 16 slots and does not fail.
		data = new byte[Math.max(capacity, 16)];
	}

	/** Un buffer con una copia de los bytes dados. */
	public Buffer(byte[] bytes) {
		// A null array throws NullPointerException here, while add on its own ignores null.
		this(bytes.length);
		add(bytes);
	}

	/** Agrega los bytes al final; devuelve la cantidad de bytes en el buffer. */
	public int add(byte[] bytes) {
		if (bytes != null) {
			if (size + bytes.length > data.length) {
				// The array doubles, unless one add needs more than double, in which case it grows
				// to exactly the needed size. With 16 slots holding 10 bytes, adding 40 gives
				// max(32, 50) = 50 slots.
				byte[] bigger = new byte[Math.max(data.length * 2, size + bytes.length)];
				System.arraycopy(data, 0, bigger, 0, size);
				data = bigger;
			}
			System.arraycopy(bytes, 0, data, size, bytes.length);
			size += bytes.length;
		}
		return size;
	}

	/** Saca los primeros len bytes; null (sin sacar nada) si len no es positivo o no hay tantos bytes. */
	public byte[] sub(int len) {
		if (len <= 0 || len > size) return null;
		byte[] head = new byte[len];
		System.arraycopy(data, 0, head, 0, len);
		// Moving the remaining bytes down keeps the unread data starting at index 0, which indexOf
		// and copy rely on. Each removal costs time in proportion to the bytes that remain.
		System.arraycopy(data, len, data, 0, size - len);
		size -= len;
		return head;
	}

	/** Saca los bytes hasta la marca, incluida; null (sin sacar nada) si la marca no esta. */
	public byte[] sub(byte[] marca) {
		int at = indexOf(marca, 0);
		// The removed length includes the marker: with "AB|CD" and marker "|", the result is "AB|"
		// and "CD" stays. An empty marker matches at 0, so nothing is removed and null is
		// returned.
		return at < 0 ? null : sub(at + marca.length);
	}

	/**
	 * Saca el campo que termina en el separador y devuelve el campo sin el separador; sin separador
	 * devuelve lo que queda. null si el buffer esta vacio.
	 */
	public byte[] getField(byte[] separator) {
		if (size == 0) return null;
		int at = indexOf(separator, 0);
		if (at < 0) return sub(size);
		// The field is copied first, and then sub drops it together with its separator. With "A,B"
		// and ",", the first call returns "A", the second returns "B", and a third call returns
		// null.
		byte[] field = copy(0, at);
		sub(at + separator.length);
		return field;
	}

	/** Las partes entre separadores, sin sacar nada del buffer. */
	public ArrayList split(byte[] separator) {
		ArrayList parts = new ArrayList();
		int from = 0;
		// Each search starts just past the previous separator, so "A,,B" gives "A", an empty part
		// and "B".
		for (int at; (at = indexOf(separator, from)) >= 0; from = at + separator.length) {
			parts.add(copy(from, at));
		}
		// The tail after the last separator is always added. A buffer with no separator yields a
		// single part, and an empty buffer yields one empty array.
		parts.add(copy(from, size));
		return parts;
	}

	/** Una copia de los bytes en el buffer, o null si esta vacio. */
	public byte[] getData() {
		return size == 0 ? null : copy(0, size);
	}

	public int getDataSize() {
		return size;
	}

	private byte[] copy(int from, int to) {
		byte[] part = new byte[to - from];
		System.arraycopy(data, from, part, 0, part.length);
		return part;
	}

	private int indexOf(byte[] marca, int from) {
		// Tries the marker at every start position. The bound stops a partial match at the end
		// from reading past size.
		for (int i = from; i + marca.length <= size; i++) {
			int j = 0;
			while (j < marca.length && data[i + j] == marca[j]) j++;
			if (j == marca.length) return i;
		}
		return -1;
	}
}
