/*
 * Stand-in for the content repository client library: the search service.
 */
package com.rivetlogic.core.cma.api;

import com.rivetlogic.core.cma.repo.Node;
import com.rivetlogic.core.cma.repo.SortDefinition;
import com.rivetlogic.core.cma.repo.Ticket;

import java.util.List;

import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public interface SearchService {

	enum QueryLanguage {
		lucene
	}

	/**
	 * The property list and the four flags choose what the nodes found carry; in the stand-in every
	 * node comes back whole, so they are ignored.
	 *
	 * @return the nodes found, sorted and cut at max; an empty list when nothing matches
	 */
	List<Node> query(Ticket ticket, StoreRef store, QueryLanguage language, String query, List<QName> properties,
			boolean flag1, boolean flag2, boolean flag3, boolean flag4, int max, List<SortDefinition> sortDefinitions);
}
