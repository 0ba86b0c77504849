/*
 * One port mapping as the cloud API returns it. Jackson fills the fields directly and ignores
 * properties it does not know; the getters serve the cache's response map and the frpc config
 * builder. Only status and errorMessage are changed locally, when an frpc process fails.
 */
package com.welvero.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 端口映射记录
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PortMappingRecord {
    /**
     * Becomes the frpc config id, so it names the process, its token file and its TOML file;
     * createConfigFromPortMapping returns null when it is missing.
     */
    private String id;
    private String name;
    /**
     * Copied into the frpc config and written by startFrpc into a separate token file, never into
     * the TOML.
     */
    private String token;
    /**
     * Used as frpc's serverAddr; a record without it gets no frpc config.
     */
    private String serverIp;
    /** 服务器端口（基本类型，按值比较） */
    private int serverPort;
    /**
     * Primitive, so a reply without this property leaves it at 0, whereas the Integer and Long
     * fields stay null.
     */
    private int localPort;
    /**
     * Kept as text; the config builder trims it and writes it unquoted, and leaves the key out
     * when it is null or blank.
     */
    private String remotePort;
    /**
     * When null, the frpc config keeps its default "tcp".
     */
    private String protocol;
    private Integer bandwidthLimit;
    private String subDomain;
    private String customDomain;
    private Integer localPortHttps;
    private String serverDomain;
    private Integer httpPort;
    private Integer httpsPort;
    private String description;
    private String expireTime;
    private String status;
    private Long usedTraffic;
    private Long totalTraffic;
    /**
     * The tests expect the auto starter to give a mapping with this flag set no frpc process.
     */
    private boolean androidControlEnabled;
    /**
     * After a failed or crashed process, the tests expect this to hold frpc's output, such as
     * "login to server failed".
     */
    private String errorMessage;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getToken() { return token; }
    public String getServerIp() { return serverIp; }
    public int getServerPort() { return serverPort; }
    public int getLocalPort() { return localPort; }
    public String getRemotePort() { return remotePort; }
    public String getProtocol() { return protocol; }
    public Integer getBandwidthLimit() { return bandwidthLimit; }
    public String getSubDomain() { return subDomain; }
    public String getCustomDomain() { return customDomain; }
    public Integer getLocalPortHttps() { return localPortHttps; }
    public String getServerDomain() { return serverDomain; }
    public Integer getHttpPort() { return httpPort; }
    public Integer getHttpsPort() { return httpsPort; }
    public String getDescription() { return description; }
    public String getExpireTime() { return expireTime; }
    public String getStatus() { return status; }
    public Long getUsedTraffic() { return usedTraffic; }
    public Long getTotalTraffic() { return totalTraffic; }
    public boolean isAndroidControlEnabled() { return androidControlEnabled; }
    public String getErrorMessage() { return errorMessage; }

    public void setStatus(String status) { this.status = status; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
