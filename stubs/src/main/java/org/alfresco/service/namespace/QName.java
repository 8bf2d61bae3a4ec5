/*
 * Stand-in for the content repository client library: a qualified name, {namespace}localName.
 */
package org.alfresco.service.namespace;

import java.io.Serializable;

public final class QName implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String namespace;
	private final String localName;

	private QName(String namespace, String localName) {
		this.namespace = namespace == null ? "" : namespace;
		this.localName = localName;
	}

	/**
	 * @param qname "{namespace}localName", or a bare local name (empty namespace)
	 */
	public static QName createQName(String qname) {
		// A null qname throws NullPointerException here, whereas Alfresco's QName rejects a null
		// or empty name with InvalidQNameException.
		if (qname.startsWith("{")) {
			int end = qname.indexOf('}');
			if (end < 0) {
				throw new IllegalArgumentException("No closing brace in " + qname);
			}
			return new QName(qname.substring(1, end), qname.substring(end + 1));
		}
		return new QName("", qname);
	}

	public static QName createQName(String namespace, String localName) {
		return new QName(namespace, localName);
	}

	/**
	 * Local names here may hold any character but control characters, which become '_'; an empty
	 * or null name becomes "_".
	 */
	public static String createValidLocalName(String name) {
		if (name == null || name.isEmpty()) {
			return "_";
		}
		StringBuilder valid = new StringBuilder(name.length());
		for (char c : name.toCharArray()) {
			valid.append(Character.isISOControl(c) ? '_' : c);
		}
		return valid.toString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof QName && ((QName) other).namespace.equals(namespace) && ((QName) other).localName.equals(localName);
	}

	@Override
	public int hashCode() {
		return namespace.hashCode() * 31 + localName.hashCode();
	}

	@Override
	public String toString() {
		return "{" + namespace + "}" + localName;
	}
}
