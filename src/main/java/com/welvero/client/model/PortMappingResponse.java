/*
 * The cloud API's reply to load-by-tokens: a success flag, a message and the port-mapping
 * records. Properties it does not know are ignored.
 */
package com.welvero.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * 云端端口映射响应
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PortMappingResponse {
    private boolean success;
    private String message;
    private List<PortMappingRecord> data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public List<PortMappingRecord> getData() { return data; }
}
