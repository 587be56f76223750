/*
 * serialize and deserialize reverse each other only while both sides use the same compression
 * mode. deserialize picks its decompressor from this instance's mode, not from the data.
 */
package com.ixvavia.platform.component.cache.support.transcoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Turns objects into bytes by JDK serialization. Results longer than the compression threshold
 * are compressed with the compression mode; deserialize tells the two apart by the serialization
 * stream's magic bytes (0xACED), which compressed data never starts with.
 */
public class BaseSerializingTranscoder {

	/**
	 * Measured in bytes of the serialized form. A result must exceed it, not merely equal it, to
	 * be compressed.
	 */
	public static final int DEFAULT_COMPRESSION_THRESHOLD = 16384;

	private int compressionThreshold = DEFAULT_COMPRESSION_THRESHOLD;

	private CompressionMode compressionMode = CompressionMode.GZIP;

	public byte[] serialize(Object o) {
		if (o == null) {
			throw new NullPointerException("Can't serialize null");
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(o);
			// Closing flushes the object stream's buffer into bos; reading bos before that could
			// miss the tail.
			os.close();
			byte[] bytes = bos.toByteArray();
			// A 40000-character string serializes to more than 16384 bytes and is compressed. A
			// one-character "s" stays raw and starts with 0xAC 0xED.
			return bytes.length > compressionThreshold ? compress(bytes) : bytes;
		} catch (IOException e) {
			throw new IllegalArgumentException("Non-serializable object " + o.getClass().getName(), e);
		}
	}

	public Object deserialize(byte[] in) {
		if (in == null) {
			return null;
		}
		try {
			// Anything shorter than two bytes or lacking the magic is treated as compressed. A
			// corrupt or foreign array then fails with an IOException, reported as
			// IllegalArgumentException.
			if (in.length < 2 || (in[0] & 0xFF) != 0xAC || (in[1] & 0xFF) != 0xED) {
				in = decompress(in);
			}
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(in));
			try {
				return is.readObject();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Can't deserialize " + in.length + " bytes", e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Can't deserialize object", e);
		}
	}

	private byte[] compress(byte[] in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// ZIP means a raw deflate stream. Any other mode, including the default GZIP, writes the
		// gzip format.
		OutputStream os = (compressionMode == CompressionMode.ZIP) ? new DeflaterOutputStream(bos) : new GZIPOutputStream(bos);
		os.write(in);
		// Closing finishes the compressor and writes its trailer; without it the returned bytes
		// would be incomplete.
		os.close();
		return bos.toByteArray();
	}

	private byte[] decompress(byte[] in) throws IOException {
		InputStream is = (compressionMode == CompressionMode.ZIP) ? new InflaterInputStream(new ByteArrayInputStream(in))
				: new GZIPInputStream(new ByteArrayInputStream(in));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end of the data, which ends the loop.
		while ((n = is.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		is.close();
		return bos.toByteArray();
	}
}
