/*
 * Holds one process-wide snapshot: the port-mapping records, the tokens and cloud server URL they
 * were loaded with, and when they were loaded. Writers replace the whole snapshot through
 * updatePortMappings, which copies its inputs, logs which record ids appeared or vanished, and
 * passes read-only views to the registered listeners. Readers get copies. The instance monitor
 * guards all state, while listeners live in their own copy-on-write list. toResponseMap turns the
 * snapshot into the map the API returns and adds each record's live running flag from
 * FrpcProcessManager.
 */
package com.welvero.client.cache;

import com.welvero.client.model.PortMappingRecord;
import com.welvero.client.service.FrpcProcessManager;
import com.welvero.client.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 端口映射缓存管理器（使用 PortMappingRecord 模型）
 */
public class PortMappingCache {
    private static final Logger log = LoggerFactory.getLogger(PortMappingCache.class);
    /**
     * Created eagerly; the private constructor makes getInstance the only way in.
     */
    private static final PortMappingCache INSTANCE = new PortMappingCache();
    /**
     * Only ever reassigned, by updatePortMappings and clear, and never changed in place.
     */
    private List<PortMappingRecord> portMappings = new ArrayList<>();
    private List<String> tokens = new ArrayList<>();
    private String cloudServerUrl;
    /**
     * Epoch milliseconds of the last update, or 0 before any update and after clear.
     */
    private long lastUpdated = 0;

    // 监听器列表
    private final List<CacheUpdateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 缓存更新监听器接口
     */
    public interface CacheUpdateListener {
        /**
         * 缓存更新后的回调
         *
         * @param portMappings 最新的端口映射列表
         * @param tokens       最新的 token 列表
         * @param cloudServerUrl 云服务器 URL
         */
        void onCacheUpdated(List<PortMappingRecord> portMappings, List<String> tokens, String cloudServerUrl);
    }

    private PortMappingCache() {
    }

    /**
     * 注册缓存更新监听器
     *
     * @param listener 监听器
     */
    public void addListener(CacheUpdateListener listener) {
        // Duplicates are detected by equals, so registering the same listener twice still gives
        // one callback per update; null is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            LogUtil.debug(log, "添加缓存更新监听器: {}", listener.getClass().getSimpleName());
        }
    }

    /**
     * 移除缓存更新监听器
     *
     * @param listener 监听器
     */
    public void removeListener(CacheUpdateListener listener) {
        // Removing a listener that was never registered changes nothing but still logs.
        if (listener != null) {
            listeners.remove(listener);
            LogUtil.debug(log, "移除缓存更新监听器: {}", listener.getClass().getSimpleName());
        }
    }

    /**
     * 通知所有监听器缓存已更新
     */
    private void notifyListeners(List<PortMappingRecord> portMappings, List<String> tokens, String cloudServerUrl) {
        if (listeners.isEmpty()) {
            return;
        }

        LogUtil.info(log, "通知 {} 个监听器缓存已更新", listeners.size());
        for (CacheUpdateListener listener : listeners) {
            // An exception from one listener is logged, and the remaining listeners are still
            // called.
            try {
                listener.onCacheUpdated(portMappings, tokens, cloudServerUrl);
            } catch (Exception e) {
                LogUtil.error(log, "通知监听器时发生错误: {}", listener.getClass().getSimpleName(), e);
            }
        }
    }

    public static PortMappingCache getInstance() {
        return INSTANCE;
    }

    /**
     * The cache lock is held through notification, so listeners run on the updating thread and
     * block other readers and writers until they return. Because the lock is reentrant, a listener
     * may still call the getters.
     */
    public synchronized void updatePortMappings(List<PortMappingRecord> portMappings, List<String> tokens, String serverUrl) {
        // The old list is copied first so logChanges can compare ids. Null arguments become empty
        // lists: updatePortMappings(null, null, url) leaves zero records and zero tokens.
        List<PortMappingRecord> oldList = new ArrayList<>(this.portMappings);
        this.portMappings = portMappings != null ? new ArrayList<>(portMappings) : new ArrayList<>();
        this.tokens = tokens != null ? new ArrayList<>(tokens) : new ArrayList<>();
        this.cloudServerUrl = serverUrl;
        this.lastUpdated = System.currentTimeMillis();
        LogUtil.info(log, "端口映射缓存已更新，共 {} 条记录, 缓存时间: {}", this.portMappings.size(), this.lastUpdated);
        logChanges(oldList, this.portMappings);

        // 通知所有监听器缓存已更新
        notifyListeners(Collections.unmodifiableList(this.portMappings), Collections.unmodifiableList(this.tokens), this.cloudServerUrl);
    }

    public synchronized List<PortMappingRecord> getPortMappings() {
        // A shallow copy: the record objects themselves are shared with the cache.
        return new ArrayList<>(portMappings);
    }

    public synchronized List<String> getTokens() { return new ArrayList<>(tokens); }
    public synchronized String getCloudServerUrl() { return cloudServerUrl; }
    public synchronized long getLastUpdated() { return lastUpdated; }
    public synchronized boolean isEmpty() { return portMappings.isEmpty(); }

    /**
     * Returns the cache to the state of a new instance; listeners are not notified.
     */
    public synchronized void clear() {
        portMappings = new ArrayList<>();
        tokens = new ArrayList<>();
        cloudServerUrl = null;
        lastUpdated = 0;
        LogUtil.info(log, "端口映射缓存已清空");
    }

    public synchronized java.util.Map<String, Object> toResponseMap() {
        java.util.Map<String, Object> response = new java.util.LinkedHashMap<>();
        // Checks only the record list, so a snapshot with tokens but no records is reported as
        // empty-cache, without its tokens or URL.
        if (isEmpty()) {
            response.put("success", true);
            response.put("message", "缓存为空");
            response.put("portMappings", java.util.Collections.emptyList());
            response.put("source", "empty-cache");
            response.put("hasCache", false);
        } else {
            // The running flag is read live for each record id, so it reflects current processes,
            // not the moment of caching.
            FrpcProcessManager pm = FrpcProcessManager.getInstance();
            List<java.util.Map<String, Object>> mappingList = new ArrayList<>(portMappings.size());
            for (PortMappingRecord record : portMappings) {
                java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
                map.put("id", record.getId());
                map.put("name", record.getName());
                map.put("token", record.getToken());
                map.put("serverIp", record.getServerIp());
                map.put("serverPort", record.getServerPort());
                map.put("localPort", record.getLocalPort());
                map.put("remotePort", record.getRemotePort());
                map.put("protocol", record.getProtocol());
                map.put("bandwidthLimit", record.getBandwidthLimit());
                map.put("subDomain", record.getSubDomain());
                map.put("customDomain", record.getCustomDomain());
                map.put("localPortHttps", record.getLocalPortHttps());
                map.put("serverDomain", record.getServerDomain());
                map.put("httpPort", record.getHttpPort());
                map.put("httpsPort", record.getHttpsPort());
                map.put("description", record.getDescription());
                map.put("expireTime", record.getExpireTime());
                map.put("status", record.getStatus());
                map.put("usedTraffic", record.getUsedTraffic());
                map.put("totalTraffic", record.getTotalTraffic());
                map.put("androidControlEnabled", record.isAndroidControlEnabled());
                map.put("running", pm.isProcessRunning(record.getId()));
                map.put("errorMessage", record.getErrorMessage());
                mappingList.add(map);
            }
            response.put("success", true);
            response.put("message", "从缓存加载成功");
            response.put("portMappings", mappingList);
            response.put("cloudServerUrl", cloudServerUrl);
            response.put("tokens", new ArrayList<>(tokens));
            response.put("source", "cache");
            response.put("hasCache", true);
            response.put("lastUpdated", lastUpdated);
        }
        // Added in both branches; it is 0 before any update or after clear.
        response.put("cachedAt", lastUpdated);
        return response;
    }

    /**
     * Compares by id only: records without an id are skipped, and a record whose fields change but
     * whose id stays the same is not reported. Example: old ids {a,b} and new ids {b,c} log added
     * [c] and removed [a].
     */
    private void logChanges(List<PortMappingRecord> oldList, List<PortMappingRecord> newList) {
        java.util.Set<String> oldIds = new java.util.HashSet<>();
        for (PortMappingRecord r : oldList) {
            if (r.getId() != null) {
                oldIds.add(r.getId());
            }
        }
        java.util.Set<String> newIds = new java.util.HashSet<>();
        for (PortMappingRecord r : newList) {
            if (r.getId() != null) {
                newIds.add(r.getId());
            }
        }

        java.util.Set<String> added = new java.util.HashSet<>(newIds); added.removeAll(oldIds);
        java.util.Set<String> removed = new java.util.HashSet<>(oldIds); removed.removeAll(newIds);

        if (!added.isEmpty()) LogUtil.debug(log, "缓存新增 {} 条映射: {}", added.size(), added);
        if (!removed.isEmpty()) LogUtil.debug(log, "缓存删除 {} 条映射: {}", removed.size(), removed);
        if (added.isEmpty() && removed.isEmpty()) LogUtil.info(log, "缓存无变化（记录数: {}）", newList.size());
    }
}
