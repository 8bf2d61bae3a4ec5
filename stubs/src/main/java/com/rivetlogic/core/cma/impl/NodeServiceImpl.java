/*
 * Stand-in for the content repository client library: the node service bean.
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.exception.CmaRuntimeException;
import com.rivetlogic.core.cma.repo.Node;
import com.rivetlogic.core.cma.repo.Ticket;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class NodeServiceImpl {

	/**
	 * The property list and the four flags choose what the node carries; in the stand-in it always
	 * comes back whole, so they are ignored.
	 */
	public Node getNode(Ticket ticket, NodeRef nodeRef, List<QName> properties, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
		return Repository.of(ticket).getNode(nodeRef);
	}

	public NodeRef createFolder(Ticket ticket, String name, NodeRef parentRef, Map<QName, Serializable> properties) {
		return Repository.of(ticket).createNode(parentRef, ContentModel.TYPE_FOLDER, null, name, properties, null);
	}

	/**
	 * @param localFilePath the file whose bytes become the content, relative to the working directory
	 */
	public NodeRef createFile(Ticket ticket, String name, NodeRef parentRef, Map<QName, Serializable> properties, String localFilePath) {
		Repository repository = Repository.of(ticket);
		byte[] content;
		try {
			content = Files.readAllBytes(Paths.get(localFilePath));
		}
		catch (IOException e) {
			throw new CmaRuntimeException("Cannot read the file " + localFilePath, e);
		}
		return repository.createNode(parentRef, ContentModel.TYPE_CONTENT, null, name, properties, content);
	}

	public NodeRef createFileFromStream(Ticket ticket, String name, NodeRef parentRef, Map<QName, Serializable> properties, InputStream in) {
		Repository repository = Repository.of(ticket);
		return repository.createNode(parentRef, ContentModel.TYPE_CONTENT, null, name, properties, Repository.readAll(in));
	}

	/**
	 * The name of the node is its cm:name property, which the stand-in requires.
	 */
	public ChildAssociationRef createNode(Ticket ticket, NodeRef parentRef, QName assocType, QName assocQName, QName nodeType,
			Map<QName, Serializable> properties) {
		Serializable name = properties == null ? null : properties.get(ContentModel.PROP_NAME);
		NodeRef nodeRef = Repository.of(ticket).createNode(parentRef, nodeType, assocQName, name == null ? null : name.toString(), properties, null);
		return new ChildAssociationRef(assocType, parentRef, assocQName, nodeRef);
	}

	/**
	 * Removes the node and everything below it.
	 */
	public void deleteNode(Ticket ticket, NodeRef nodeRef) {
		// The node and its children are removed for good here. Alfresco by default moves nodes
		// deleted from the SpacesStore to its archive store.
		Repository.of(ticket).deleteNode(nodeRef);
	}

	public NodeRef copyNode(Ticket ticket, NodeRef nodeRef, NodeRef targetParentRef, boolean deep) {
		return Repository.of(ticket).copyNode(nodeRef, targetParentRef, deep);
	}

	public NodeRef moveNode(Ticket ticket, NodeRef nodeRef, NodeRef targetParentRef) {
		return Repository.of(ticket).moveNode(nodeRef, targetParentRef);
	}

	/**
	 * Changes both cm:name and the association name, so PATH finds the node under its new name.
	 */
	public void rename(Ticket ticket, NodeRef nodeRef, String newName) {
		Repository.of(ticket).rename(nodeRef, newName);
	}

	public void setProperty(Ticket ticket, NodeRef nodeRef, QName property, Serializable value) {
		Repository.of(ticket).setProperty(nodeRef, property, value);
	}

	public boolean hasAspect(Ticket ticket, NodeRef nodeRef, QName aspect) {
		return Repository.of(ticket).hasAspect(nodeRef, aspect);
	}

	/**
	 * Adding cm:versionable makes version 1.0.
	 */
	public void addAspect(Ticket ticket, NodeRef nodeRef, QName aspect) {
		Repository.of(ticket).addAspect(nodeRef, aspect);
	}

	/**
	 * Removing cm:versionable drops the version history.
	 */
	public void removeAspect(Ticket ticket, NodeRef nodeRef, QName aspect) {
		Repository.of(ticket).removeAspect(nodeRef, aspect);
	}
}
