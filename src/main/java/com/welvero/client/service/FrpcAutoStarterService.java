/*
 * Keeps running frpc processes in line with the cached port mappings. It listens for cache updates
 * and for process crashes. Each update is reduced to a set of desired configs keyed by configId,
 * and each config is compared with the config text last started for that id. Only changed or
 * non-running configs are restarted, and tracked ids that are no longer wanted are stopped. start
 * registers both listeners and processes whatever the cache already holds. destroy clears the
 * running flag first, then stops all processes and unregisters from the cache.
 */
package com.welvero.client.service;

import com.welvero.client.cache.PortMappingCache;
import com.welvero.client.model.PortMappingRecord;
import com.welvero.client.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FRP 自动启动服务
 */
public class FrpcAutoStarterService implements PortMappingCache.CacheUpdateListener,
        FrpcProcessManager.ProcessCrashListener {
    private static final Logger log = LoggerFactory.getLogger(FrpcAutoStarterService.class);

    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance.
     */
    private static volatile FrpcAutoStarterService instance;

    private final FrpcProcessManager frpcProcessManager;
    private final PortMappingCache portMappingCache;
    /**
     * Maps configId to the config text of its last successful start. It detects unchanged configs
     * and also defines which processes the stale-process sweep may stop.
     */
    private final Map<String, String> lastConfigContents = new ConcurrentHashMap<>();
    /**
     * Gate for onCacheUpdated; updates that arrive before start or after destroy are ignored.
     */
    private volatile boolean running = false;

    public static FrpcAutoStarterService getInstance() {
        if (instance == null) {
            synchronized (FrpcAutoStarterService.class) {
                if (instance == null) {
                    instance = new FrpcAutoStarterService(
                            FrpcProcessManager.getInstance(),
                            PortMappingCache.getInstance()
                    );
                }
            }
        }
        return instance;
    }

    private FrpcAutoStarterService(FrpcProcessManager frpcProcessManager, PortMappingCache portMappingCache) {
        this.frpcProcessManager = frpcProcessManager;
        this.portMappingCache = portMappingCache;
    }

    public void start() {
        // A repeated call returns here, so the listeners are not registered twice.
        if (running) {
            LogUtil.warn(log, "FrpcAutoStarterService 已经在运行中");
            return;
        }
        running = true;
        portMappingCache.addListener(this);
        frpcProcessManager.setProcessCrashListener(this);
        LogUtil.info(log, "FrpcAutoStarterService 启动，已注册缓存更新监听");

        // 立即处理当前已有的缓存数据
        List<PortMappingRecord> existingRecords = portMappingCache.getPortMappings();
        if (!existingRecords.isEmpty()) {
            LogUtil.info(log, "发现已有缓存数据（{} 条），立即触发首次处理", existingRecords.size());
            // The listener only sees future updates, so data cached before start is applied here
            // straight away.
            onCacheUpdated(existingRecords, portMappingCache.getTokens(), portMappingCache.getCloudServerUrl());
        }
    }

    public boolean isRunning() {
        return running;
    }

    public Map<String, FrpcProcessManager.FrpcConfig> getRunningProcesses() {
        return frpcProcessManager.getRunningProcesses();
    }

    public void triggerCacheProcessing() {
        LogUtil.info(log, "手动触发缓存处理");
        List<PortMappingRecord> records = portMappingCache.getPortMappings();
        // An empty cache is skipped here, whereas an empty update passed to onCacheUpdated stops
        // every process.
        if (!records.isEmpty()) {
            onCacheUpdated(records, portMappingCache.getTokens(), portMappingCache.getCloudServerUrl());
        } else {
            LogUtil.info(log, "缓存数据为空，跳过处理");
        }
    }

    @Override
    public void onCacheUpdated(List<PortMappingRecord> portMappings, List<String> tokens, String cloudServerUrl) {
        if (!running) {
            LogUtil.debug(log, "FrpcAutoStarterService 未启动，忽略缓存更新");
            return;
        }
        LogUtil.info(log, "进程ids ：{}", frpcProcessManager.getRunningFrpc().keySet());
        // A null or empty list means nothing is wanted: all processes stop and the remembered
        // texts are dropped, so the next non-empty update starts everything fresh.
        if (portMappings == null || portMappings.isEmpty()) {
            LogUtil.info(log, "端口映射列表为空，停止所有 frpc 进程");
            frpcProcessManager.stopAllFrpc();
            lastConfigContents.clear();
            return;
        }
        try {
            // Insertion order follows the record order. With putIfAbsent, the first record that
            // yields a given configId wins and later duplicates are ignored.
            Map<String, FrpcProcessManager.FrpcConfig> desired = new LinkedHashMap<>();
            for (PortMappingRecord record : portMappings) {
                if (record == null) continue;
                // Android 设备远程控制不需要启动内网映射 frpc，跳过
                if (record.isAndroidControlEnabled()) {
                    LogUtil.info(log, "Android设备远程控制记录，跳过内网映射启动: token=***");
                    continue;
                }
                FrpcProcessManager.FrpcConfig config = frpcProcessManager.createConfigFromPortMapping(record);
                if (config == null) {
                    LogUtil.warn(log, "创建 frpc 配置失败，跳过: {}", record);
                    continue;
                }
                desired.putIfAbsent(config.getConfigId(), config);
            }
            // 同步进程状态
            for (FrpcProcessManager.FrpcConfig config : desired.values()) {
                String configId = config.getConfigId();
                // The full generated text, including the token script name, is what gets compared,
                // so any difference in it forces a restart.
                String content = config.generateConfigContent(config.getTokenScriptName());
                LogUtil.debug(log,content);
                boolean runningNow = frpcProcessManager.isProcessRunning(configId);
                // 配置未变化且进程正在运行：跳过
                if (runningNow && content.equals(lastConfigContents.get(configId))) {
                    LogUtil.debug(log, "配置未变化，跳过: configId={}", configId);
                    continue;
                }
                // 配置变化或进程未运行：停掉旧进程，启动新的
                if (runningNow) {
                    LogUtil.info(log, "配置发生变化，重启 frpc: configId={}", configId);
                    frpcProcessManager.stopFrpc(configId);
                } else {
                    LogUtil.info(log, "启动 frpc: configId={}, server={}:{}",
                            configId, config.getServerAddr(), config.getServerPort());
                }
                // 启动 frpc
                boolean started = frpcProcessManager.startFrpc(config);
                if (started) {
                    lastConfigContents.put(configId, content);
                } else {
                    // 获取进程输出的错误信息并传递
                    String errorMsg = frpcProcessManager.getLastErrorOutput(configId);
                    if (errorMsg == null || errorMsg.isEmpty()) {
                        errorMsg = "frpc 进程启动失败";
                    }
                    LogUtil.warn(log, "frpc 启动失败: configId={}, 错误: {}", configId, errorMsg);
                    // Dropping the entry means the next update retries the start even if the text
                    // is unchanged, and the sweep below will not try to stop it.
                    lastConfigContents.remove(configId);
                    // Sets status and error on the matching record object in the list this update
                    // was called with.
                    markRecordStopped(portMappings, configId, errorMsg);
                }
            }
            // 停止已不存在的进程
            for (String configId : new ArrayList<>(lastConfigContents.keySet())) {
                if (!desired.containsKey(configId)) {
                    LogUtil.info(log, "停止已不存在的 frpc 进程: configId={}", configId);
                    frpcProcessManager.stopFrpc(configId);
                    lastConfigContents.remove(configId);
                }
            }
        } catch (Exception e) {
            // Any exception ends the pass early, so configs after the failing one are neither
            // started nor swept until the next update.
            LogUtil.error(log, "处理缓存更新时发生异常", e);
        }
    }

    /**
     * 找到对应 configId 的 PortMappingRecord，标记为已停止并更新错误信息
     *
     * @param records   当前映射记录列表
     * @param configId  配置 ID（与映射记录的 id 匹配）
     * @param errorMsg  错误信息
     */
    private void markRecordStopped(List<PortMappingRecord> records, String configId, String errorMsg) {
        // Matches configId against record.getId() and changes only the first match; a record whose
        // id differs from its configId is never marked.
        if (records == null || configId == null) {
            return;
        }
        for (PortMappingRecord record : records) {
            if (configId.equals(record.getId())) {
                record.setStatus("STOPED");
                record.setErrorMessage(errorMsg);
                LogUtil.debug(log, "标记映射为已停止: configId={}, token=***, error={}", configId, errorMsg);
                break;
            }
        }
    }

    /**
     * frpc 进程永久崩溃的回调：标记对应映射为已停止并更新错误信息
     *
     * @param configId      配置 ID
     * @param serverAddr    frp 服务器地址
     * @param errorMessage  错误信息
     */
    @Override
    public void onProcessCrashed(String configId, String serverAddr, String errorMessage) {
        LogUtil.warn(log, "frpc 进程永久崩溃: configId={}, serverAddr={}, error={}", configId, serverAddr, errorMessage);
        // Marks the record in the cache's current list. Dropping the stored text takes the id out
        // of the sweep, and the next update starts it again because it is no longer running.
        List<PortMappingRecord> records = portMappingCache.getPortMappings();
        markRecordStopped(records, configId, errorMessage);
        lastConfigContents.remove(configId);
    }

    public void destroy() {
        LogUtil.info(log, "销毁 FrpcAutoStarterService，强制停止所有 frpc 进程");
        // The flag is cleared before stopping, so cache updates that arrive during shutdown are
        // ignored instead of restarting processes.
        running = false;
        frpcProcessManager.forceStopAllFrpc();
        frpcProcessManager.cleanupTokenScripts();
        portMappingCache.removeListener(this);
        lastConfigContents.clear();
    }
}
