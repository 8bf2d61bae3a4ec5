/*
 * Stand-in for the content repository client library: the search service bean.
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.api.SearchService;
import com.rivetlogic.core.cma.repo.Node;
import com.rivetlogic.core.cma.repo.SortDefinition;
import com.rivetlogic.core.cma.repo.Ticket;

import java.util.List;

import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public class SearchServiceImpl implements SearchService {

	@Override
	public List<Node> query(Ticket ticket, StoreRef store, QueryLanguage language, String query, List<QName> properties,
			boolean flag1, boolean flag2, boolean flag3, boolean flag4, int max, List<SortDefinition> sortDefinitions) {
		// Store and language are ignored here; the real service uses both.
		return Repository.of(ticket).query(query, max, sortDefinitions);
	}
}
