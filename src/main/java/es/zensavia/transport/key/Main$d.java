/*
 * Provides a single static pass-through method, s, reachable only from classes in this package.
 */
package es.zensavia.transport.key;

/**
 * Stands where the hidden strings are decoded. The strings stay blank and no
 * decoder is kept here: the argument is handed back unchanged.
 */
public class Main$d {

	static String s(String value) {
		return value;
	}
}
