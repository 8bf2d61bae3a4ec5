/*
 * Stand-in for the content repository client library: the content service bean. Only the
 * cm:content property is kept, whatever property is named.
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.exception.CmaRuntimeException;
import com.rivetlogic.core.cma.repo.Ticket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class ContentServiceImpl {

	/**
	 * Replaces the bytes; on a versionable node this adds the next version.
	 */
	public void writeContentFromStream(Ticket ticket, NodeRef nodeRef, QName property, InputStream in) {
		Repository repository = Repository.of(ticket);
		repository.writeContent(nodeRef, Repository.readAll(in));
	}

	/**
	 * Writes the bytes to the stream, which stays open.
	 */
	public void readContentIntoStream(Ticket ticket, NodeRef nodeRef, QName property, OutputStream out) {
		byte[] content = Repository.of(ticket).readContent(nodeRef);
		try {
			out.write(content);
			out.flush();
		}
		catch (IOException e) {
			throw new CmaRuntimeException("Cannot write the content", e);
		}
	}
}
