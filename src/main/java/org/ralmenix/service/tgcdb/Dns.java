/*
 * Persistent entity whose only state is its composite DnsId key; toDto wraps the entity in a DN,
 * which is a TgcdbDTO and therefore renders as JSON.
 */
package org.ralmenix.service.tgcdb;

import java.io.Serializable;

import org.ralmenix.service.tgcdb.dto.DN;
import org.ralmenix.service.tgcdb.dto.TgcdbDTO;

public class Dns implements Serializable, DtoTransferable {

	private DnsId id;
	
	public Dns() {}
	
	public Dns(DnsId id) {
		this.id = id;
	}
	
	public DnsId getId() {
		return id;
	}
	public void setId(DnsId id) {
		this.id = id;
	}

	public TgcdbDTO toDto() {
		return new DN(this);
	}
}
