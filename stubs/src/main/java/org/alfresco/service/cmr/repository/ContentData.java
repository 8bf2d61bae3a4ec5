/*
 * Stand-in for the content repository client library: the description of a node's content
 * (here only its size in bytes).
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

/**
 * The library's ContentData also holds URL, mimetype and encoding.
 */
public final class ContentData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long size;

	public ContentData(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}
}
