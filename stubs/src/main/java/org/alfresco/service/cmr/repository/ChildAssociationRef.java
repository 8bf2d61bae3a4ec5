/*
 * Stand-in for the content repository client library: the association of a parent with one child.
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

import org.alfresco.service.namespace.QName;

/**
 * Only the child has a getter here; the library's class also offers getParentRef, getQName and
 * getTypeQName.
 */
public final class ChildAssociationRef implements Serializable {

	private static final long serialVersionUID = 1L;

	private final QName type;
	private final NodeRef parentRef;
	private final QName name;
	private final NodeRef childRef;

	public ChildAssociationRef(QName type, NodeRef parentRef, QName name, NodeRef childRef) {
		this.type = type;
		this.parentRef = parentRef;
		this.name = name;
		this.childRef = childRef;
	}

	public NodeRef getChildRef() {
		return childRef;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ChildAssociationRef)) {
			return false;
		}
		ChildAssociationRef assoc = (ChildAssociationRef) other;
		return Objects.equals(type, assoc.type) && Objects.equals(parentRef, assoc.parentRef)
				&& Objects.equals(name, assoc.name) && Objects.equals(childRef, assoc.childRef);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, parentRef, name, childRef);
	}
}
