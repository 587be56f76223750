/*
 * Contract for writing one object to an output stream and reading an object back from an input
 * stream; JavaSerialization implements it with JDK object streams.
 */
package com.ixvavia.platform.component.common.serialize;

import com.ixvavia.platform.component.common.extension.SPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 对象序列化扩展点
 */
@SPI("java")
public interface Serialization {

	void serialize(OutputStream output, Object object) throws IOException;

	Object deserialize(InputStream input) throws IOException, ClassNotFoundException;
}
