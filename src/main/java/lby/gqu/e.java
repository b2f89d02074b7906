/*
 * Subclasses FilterInputStream without overriding anything, so reads, skips and close all go
 * straight to the wrapped stream.
 */
package lby.gqu;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Wraps the stream of the hidden trust store resource. No decoding is kept
 * here: the bytes are passed on unchanged.
 */
public class e extends FilterInputStream {

	public e(InputStream in) {
		super(in);
	}
}
