/*
 * Writes and reads objects with the JDK object streams as an implementation of Serialization. Each
 * serialize call wraps the caller's stream in a fresh ObjectOutputStream, which writes its own
 * stream header. Each deserialize call wraps its input in a fresh ObjectInputStream, so one call
 * reads back what one serialize call wrote.
 */
package com.ixvavia.platform.component.common.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/**
 * 基于JDK对象流的序列化, classes resolved through the thread context class loader first.
 */
public class JavaSerialization implements Serialization {

	public void serialize(OutputStream output, Object object) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(output);
		oos.writeObject(object);
		// Flushes but does not close, so the caller keeps ownership of output.
		oos.flush();
	}

	public Object deserialize(InputStream input) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(input) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader != null) {
					try {
						// initialize is false, so the class is loaded but its static initializers
						// are not run during lookup; a class that the context loader lacks drops
						// to the default resolution below.
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						// fall back to the default resolution
					}
				}
				return super.resolveClass(desc);
			}
		};
		return ois.readObject();
	}
}
