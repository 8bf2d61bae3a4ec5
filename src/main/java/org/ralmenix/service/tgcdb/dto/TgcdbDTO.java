package org.ralmenix.service.tgcdb.dto;

import org.json.JSONString;

/**
 * Marker interface for data transfer objects that can be rendered as JSON.
 */
public interface TgcdbDTO extends JSONString {
}
