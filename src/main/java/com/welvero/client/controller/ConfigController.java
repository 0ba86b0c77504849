/*
 * Serves the REST handlers for tunnel configurations. It keeps client-submitted configurations in
 * an in-memory map keyed by id and combines them with the configurations of processes that the
 * process manager reports as running. Reads merge both sources, and the cached entry wins when an
 * id appears in both, while create and update write only to the cache. Starting a tunnel resolves
 * the id to a process-manager config, preferring a running one and otherwise converting the cached
 * map. Deleting and stopping go through the process manager by id. Nothing is persisted, so cached
 * entries live only as long as this instance.
 */
package com.welvero.client.controller;

import com.welvero.client.service.FrpcProcessManager;
import com.welvero.client.util.LogUtil;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置控制器
 * 处理前端的配置管理请求
 */
public class ConfigController {

    private static final Logger log = LoggerFactory.getLogger(ConfigController.class);

    // 内存中的配置缓存（前端传入的配置）
    private final ConcurrentHashMap<String, Map<String, Object>> manualConfigs = new ConcurrentHashMap<>();
    private final FrpcProcessManager processManager = FrpcProcessManager.getInstance();

    /**
     * 获取所有配置
     */
    public void getAllConfigs(Context ctx) {
        try {
            // Cached configs come first in the result, followed by running ones that have no
            // cached entry.
            List<Map<String, Object>> configs = new ArrayList<>(manualConfigs.values());

            // 追加当前运行中的进程配置（若不在手动缓存中）
            Map<String, FrpcProcessManager.FrpcConfig> runningConfigs = processManager.getRunningProcesses();
            for (Map.Entry<String, FrpcProcessManager.FrpcConfig> entry : runningConfigs.entrySet()) {
                FrpcProcessManager.FrpcConfig cfg = entry.getValue();
                Map<String, Object> cfgMap = toConfigMap(cfg);
                // A running process whose id also has a cached entry is skipped, so each id
                // appears once and the client sees the cached version.
                if (!manualConfigs.containsKey(entry.getKey())) {
                    configs.add(cfgMap);
                }
            }

            ctx.json(configs);
        } catch (Exception e) {
            LogUtil.error(log, "获取配置列表失败", e);
            ctx.status(500).result("获取配置列表失败");
        }
    }

    /**
     * 获取单个配置
     */
    public void getConfig(Context ctx) {
        try {
            String id = ctx.pathParam("id");
            // The cached entry takes precedence over a running process with the same id, matching
            // the order used by getAllConfigs.
            if (manualConfigs.containsKey(id)) {
                ctx.json(manualConfigs.get(id));
                return;
            }

            // 如果不在手动缓存中，尝试从运行进程构造
            Map<String, FrpcProcessManager.FrpcConfig> runningConfigs = processManager.getRunningProcesses();
            FrpcProcessManager.FrpcConfig cfg = runningConfigs.get(id);
            if (cfg != null) {
                ctx.json(toConfigMap(cfg));
                return;
            }

            ctx.status(404).result("配置不存在");
        } catch (Exception e) {
            LogUtil.error(log, "获取配置失败", e);
            ctx.status(500).result("获取配置失败");
        }
    }

    /**
     * 创建配置
     */
    public void createConfig(Context ctx) {
        try {
            Map<String, Object> config = ctx.bodyAsClass(Map.class);
            // getOrDefault substitutes the generated id only when the key is absent, so an
            // explicit null id comes back as null, hence the check below. A non-string id throws
            // ClassCastException, which ends in the 400 response.
            String id = (String) config.getOrDefault("id", "config-" + System.currentTimeMillis());
            if (id == null || id.trim().isEmpty()) {
                id = "config-" + System.currentTimeMillis();
            }
            config.put("id", id);
            // The name defaults to the id, so a body with neither field is stored with both id and
            // name set to "config-" plus the current milliseconds.
            config.putIfAbsent("name", id);

            // An existing entry with the same id is replaced without any warning.
            manualConfigs.put(id, config);
            ctx.status(201).json(config);
        } catch (Exception e) {
            LogUtil.error(log, "创建配置失败", e);
            ctx.status(400).result("无效的配置数据");
        }
    }

    /**
     * 更新配置
     */
    public void updateConfig(Context ctx) {
        try {
            String id = ctx.pathParam("id");
            Map<String, Object> config = ctx.bodyAsClass(Map.class);
            // The path id overrides any id in the body, and the entry is created if it did not
            // exist before.
            config.put("id", id);
            manualConfigs.put(id, config);
            ctx.json(config);
        } catch (Exception e) {
            LogUtil.error(log, "更新配置失败", e);
            ctx.status(400).result("无效的配置数据");
        }
    }

    /**
     * 删除配置
     */
    public void deleteConfig(Context ctx) {
        try {
            String id = ctx.pathParam("id");
            // 停止可能运行的进程
            processManager.stopFrpc(id);
            manualConfigs.remove(id);
            ctx.status(204);
        } catch (Exception e) {
            LogUtil.error(log, "删除配置失败", e);
            ctx.status(500).result("删除配置失败");
        }
    }

    /**
     * 启动 FRPC
     */
    public void startFrpc(Context ctx) {
        try {
            String configId = ctx.pathParam("configId");

            // 优先从已运行进程中取，否则从缓存构造
            FrpcProcessManager.FrpcConfig config = buildFrpcConfig(configId);
            // Null means the id is neither running nor cached.
            if (config == null) {
                ctx.status(404).json(Map.of("success", false, "message", "配置不存在"));
                return;
            }

            boolean started = processManager.startFrpc(config);
            ctx.json(Map.of(
                    "success", started,
                    "message", started ? "FRPC 已启动" : "启动失败"
            ));
        } catch (Exception e) {
            LogUtil.error(log, "启动 FRPC 失败", e);
            ctx.status(500).json(Map.of(
                    "success", false,
                    "message", "启动失败: " + e.getMessage()
            ));
        }
    }

    /**
     * 停止 FRPC
     */
    public void stopFrpc(Context ctx) {
        try {
            String configId = ctx.pathParam("configId");
            boolean stopped = processManager.stopFrpc(configId);
            ctx.json(Map.of(
                    "success", stopped,
                    "message", stopped ? "FRPC 已停止" : "配置不存在或未运行"
            ));
        } catch (Exception e) {
            LogUtil.error(log, "停止 FRPC 失败", e);
            ctx.status(500).json(Map.of(
                    "success", false,
                    "message", "停止失败: " + e.getMessage()
            ));
        }
    }

    // ============== 工具方法 ==============

    private Map<String, Object> toConfigMap(FrpcProcessManager.FrpcConfig cfg) {
        // LinkedHashMap keeps the JSON field order fixed. enabled is always reported as true,
        // because only running processes are converted here.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", cfg.getConfigId());
        m.put("name", cfg.getName() != null ? cfg.getName() : cfg.getConfigId());
        m.put("serverAddr", cfg.getServerAddr());
        m.put("serverPort", cfg.getServerPort());
        m.put("localIp", cfg.getLocalIp());
        m.put("localPort", cfg.getLocalPort());
        m.put("remotePort", cfg.getRemotePort());
        m.put("protocol", cfg.getProtocol());
        m.put("token", cfg.getToken());
        m.put("enabled", true);
        return m;
    }

    /**
     * Returns the running process's config object itself when one exists, and otherwise builds a
     * new one from the cached map. String casts throw ClassCastException when the client sent
     * another JSON type, and startFrpc turns that into a 500 response.
     */
    private FrpcProcessManager.FrpcConfig buildFrpcConfig(String configId) {
        // 优先使用运行中的配置
        Map<String, FrpcProcessManager.FrpcConfig> runningConfigs = processManager.getRunningProcesses();
        FrpcProcessManager.FrpcConfig existing = runningConfigs.get(configId);
        if (existing != null) {
            return existing;
        }

        // 其次尝试从手动配置缓存构造
        Map<String, Object> cfgMap = manualConfigs.get(configId);
        if (cfgMap == null) {
            return null;
        }

        FrpcProcessManager.FrpcConfig config = new FrpcProcessManager.FrpcConfig();
        config.setConfigId(configId);
        // getOrDefault falls back to the id only when the key is missing, not when it is present
        // with a null value.
        config.setName((String) cfgMap.getOrDefault("name", configId));
        config.setLocalPort(toInt(cfgMap.get("localPort"), 0));
        config.setServerAddr((String) cfgMap.getOrDefault("serverAddr", ""));
        config.setServerPort(toInt(cfgMap.get("serverPort"), config.getServerPort()));
        // remotePort is kept as a string: a numeric 6000 becomes "6000", and a missing value
        // becomes "0".
        config.setRemotePort(String.valueOf(cfgMap.getOrDefault("remotePort", "0")));
        config.setToken((String) cfgMap.get("token"));
        config.setProtocol((String) cfgMap.getOrDefault("protocol", "tcp"));

        // localIp is set only when given, leaving the FrpcConfig default in place otherwise.
        String ip = (String) cfgMap.get("localIp");
        if (ip != null) {
            config.setLocalIp(ip);
        }
        return config;
    }

    /**
     * Accepts JSON numbers or numeric strings: 8080 and "8080" both give 8080, a fractional 8080.9
     * truncates to 8080, and null or "abc" give the default.
     */
    private int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
