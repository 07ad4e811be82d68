/*
 * Converts objects to and from Java serialization bytes and, on every read, limits which classes
 * may be loaded. Writing uses a plain ObjectOutputStream. Both read paths go through
 * createInputStream, whose resolveClass checks each class name with isAllowedClass and throws
 * InvalidClassException for anything not allowed. Each read builds a new ObjectInputStream, which
 * reads a stream header first, so input must begin with one, as every serialize output does.
 */
package com.sydalor.og.xmlrpc.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ObjectConverter {

	private static final String COMMAND_PACKAGE_PREFIX = "com.sydalor.og.xmlrpc.command.";

	/**
	 * Names must match exactly, and subclasses are not covered. resolveClass also runs for
	 * serializable superclasses, so Integer needs Number listed and InetSocketAddress needs
	 * SocketAddress.
	 */
	private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(
			Arrays.asList("java.lang.String", "java.lang.Number",
					"java.lang.Boolean", "java.lang.Byte",
					"java.lang.Character", "java.lang.Short",
					"java.lang.Integer", "java.lang.Long", "java.lang.Float",
					"java.lang.Double", "java.net.SocketAddress",
					"java.net.InetSocketAddress",
					"java.net.InetAddress", "java.net.Inet4Address",
					"java.net.Inet6Address"));

	/**
	 * Array names are unwrapped first. For example, '[[Ljava.lang.String;' loses both '[' to give
	 * 'Ljava.lang.String;', and cutting the L and ; leaves 'java.lang.String', which is on the
	 * list. '[I' leaves the single letter 'I', a primitive element type, and is accepted; any
	 * other element form is rejected.
	 */
	private static boolean isAllowedClass(String name) {
		String n = name;
		if (n.startsWith("[")) {
			while (n.startsWith("[")) {
				n = n.substring(1);
			}
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			} else {
				return false;
			}
		}
		// The prefix also admits every subpackage, such as command.impl.
		return n.startsWith(COMMAND_PACKAGE_PREFIX)
				|| ALLOWED_CLASSES.contains(n);
	}

	private static ObjectInputStream createInputStream(InputStream inputStream)
			throws IOException {
		return new ObjectInputStream(inputStream) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!isAllowedClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"class not permitted for deserialization");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * The whole object is serialized into memory before anything is written, so a serialization
	 * failure writes no partial bytes to the stream.
	 */
	public final void writeObject(OutputStream outputStream, Object object)
			throws IOException {
		outputStream.write(serialize(object));
		outputStream.flush();
	}

	public final Object readObject(InputStream inputStream) throws IOException,
			ClassNotFoundException {
		ObjectInputStream in = createInputStream(inputStream);
		return in.readObject();
	}

	/**
	 * A fresh ObjectOutputStream per call gives each result its own stream header, which
	 * deserialize and readObject expect.
	 */
	public final byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bao);
		out.writeObject(object);
		out.flush();

		return bao.toByteArray();
	}

	public final Object deserialize(byte[] bytes) throws IOException,
			ClassNotFoundException {
		ByteArrayInputStream bao = new ByteArrayInputStream(bytes);
		ObjectInputStream in = createInputStream(bao);
		return in.readObject();
	}

	/**
	 * Prints the serialized bytes of a one-character string, one signed byte value per line.
	 */
	@SuppressWarnings("unused")
	public static void main(String[] args) {
		String temp = new String("0");

		ObjectConverter converter = new ObjectConverter();
		try {
			byte[] bytes = converter.serialize(temp);
			for (int i = 0; i < bytes.length; i++) {
				System.out.println(bytes[i]);
			}
		} catch (Exception e) {
		}
	}
}
