/*
 * Turns any value into JSON bytes that carry Java class names and reads them back into the same
 * classes, through one shared instance. Default typing for non-final types, together with a writer
 * declared for Object, makes even top-level final values such as Long carry their type, so
 * decodeObject can rebuild them with Object.class as the target.
 */
package com.lanravik.framework.cassandra.codc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 以JSON(带类名)编码缓存的数据，解码后得到原来的类和值
 */
public class JacksonCodec {

	private static final JacksonCodec instance=new JacksonCodec();

	private final ObjectMapper mapper=new ObjectMapper();
	private final ObjectWriter writer;

	private JacksonCodec() {
		mapper.activateDefaultTyping(LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.NON_FINAL);
		//声明为Object，顶层的Long等final类也写入类名
		writer=mapper.writerFor(Object.class);
	}

	public static JacksonCodec getInstance() {
		return instance;
	}

	public ByteBuffer encode(Object value) throws JsonProcessingException {
		return ByteBuffer.wrap(writer.writeValueAsBytes(value));
	}

	public Object decodeObject(ByteBuffer bb) throws IOException {
		if(bb==null)
			return null;
		// Reading goes through a stream over the buffer, so it advances the buffer's position; a
		// null buffer gives null instead of an error.
		return mapper.readValue(new ByteBufferBackedInputStream(bb), Object.class);
	}
}
