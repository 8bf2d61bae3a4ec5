/*
 * Stand-in for the content repository client library: the names of the content model (cm)
 * that the project uses.
 */
package org.alfresco.model;

import org.alfresco.service.namespace.QName;

/**
 * Holds only the content model names this project uses, in a final class that cannot be
 * instantiated, unlike Alfresco, where ContentModel is an interface with many more names.
 */
public final class ContentModel {

	private static final String CM = "http://www.alfresco.org/model/content/1.0";

	public static final QName TYPE_FOLDER = QName.createQName(CM, "folder");
	public static final QName TYPE_CONTENT = QName.createQName(CM, "content");
	public static final QName TYPE_LINK = QName.createQName(CM, "link");

	public static final QName ASPECT_VERSIONABLE = QName.createQName(CM, "versionable");

	public static final QName ASSOC_CONTAINS = QName.createQName(CM, "contains");

	public static final QName PROP_NAME = QName.createQName(CM, "name");
	public static final QName PROP_TITLE = QName.createQName(CM, "title");
	public static final QName PROP_DESCRIPTION = QName.createQName(CM, "description");
	public static final QName PROP_MODIFIED = QName.createQName(CM, "modified");
	public static final QName PROP_CONTENT = QName.createQName(CM, "content");
	public static final QName PROP_LINK_DESTINATION = QName.createQName(CM, "destination");
	public static final QName PROP_FIRSTNAME = QName.createQName(CM, "firstName");
	public static final QName PROP_LASTNAME = QName.createQName(CM, "lastName");
	public static final QName PROP_EMAIL = QName.createQName(CM, "email");
	public static final QName PROP_HOMEFOLDER = QName.createQName(CM, "homeFolder");

	private ContentModel() {
	}
}
