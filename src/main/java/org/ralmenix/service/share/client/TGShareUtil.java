/*
 * Static helpers with no state: one renders a repository node as a single tab-separated listing
 * line, and the other tests whether a string is non-null and non-empty.
 */
package org.ralmenix.service.share.client;

import com.rivetlogic.core.cma.repo.Node;

import java.util.Date;
import java.util.Iterator;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.security.AccessPermission;

public class TGShareUtil {
	
	public static String list(Node node) {
		String lsString = "";
		String type = node.getType().equals(ContentModel.TYPE_FOLDER)  ? "folder" : 
						  node.getType().equals(ContentModel.TYPE_CONTENT) ? "content" :
						  node.getType().equals(ContentModel.TYPE_LINK) ? "link" : 
						  "unknown";
		String fname = (String) node.getProperties().get(ContentModel.PROP_NAME);
		Date fmodified = (Date) node.getProperties().get(ContentModel.PROP_MODIFIED);
		// Only content nodes read their ContentData size; folders, links and unknown types print
		// 0.
		long fsize = type.equals("content") ? ((ContentData) node.getProperties().get(ContentModel.PROP_CONTENT)).getSize() : 0;
		lsString += type + "\t" + fname + "\t" + fsize + "\t" + fmodified + "\t";
		
		Iterator<AccessPermission> iter = node.getPermissions().iterator();
		while(iter.hasNext()) {
			// A comma follows a permission only when another one comes next, so Read then Write
			// gives Read,Write with no trailing comma.
			lsString += iter.next().getPermission() + (iter.hasNext() ? "," : "");
		}
		return lsString;
	}
	
	/*
	 * Assert that the supplied String exists and is not empty.
	 */
	public static boolean isValid(String value) {
		// A whitespace-only string such as a single space still counts as valid; only null and the
		// empty string return false.
		if(value != null && !value.equals("")) {
			return true;
		}
		return false;
	}
}
