package org.ralmenix.service.tgcdb;

import org.ralmenix.service.tgcdb.dto.TgcdbDTO;

/**
 * To transfer persistent data objects back to the client, they must be mapped
 * to a DTO implementation.
 */
public interface DtoTransferable {
  /**
   * Copy data from the persistent object to new DTO.
   * 
   * @return DTO filled with data from persistent object.
   */
  public TgcdbDTO toDto();
}
