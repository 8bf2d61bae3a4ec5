/*
 * Stand-in for the content repository client library: the names of the application model (app)
 * that the project uses. Both link types are kinds of cm:link.
 */
package org.alfresco.model;

import org.alfresco.service.namespace.QName;

public final class ApplicationModel {

	private static final String APP = "http://www.alfresco.org/model/application/1.0";

	public static final QName TYPE_FILELINK = QName.createQName(APP, "filelink");
	public static final QName TYPE_FOLDERLINK = QName.createQName(APP, "folderlink");

	private ApplicationModel() {
	}
}
