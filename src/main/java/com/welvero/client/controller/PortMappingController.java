/*
 * Serves the HTTP handlers that give the front end its port-mapping list. The main handler reads
 * the stored tokens from the token service and asks the cloud API service for the mappings tied to
 * them. It then overlays the stop states and errors held in the local cache onto that result. When
 * the cloud call fails or any step throws, it still answers with success true but substitutes
 * generated sample mappings, and the response's source field tells the client which path produced
 * the data. The other handlers return the records held in the shared port-mapping cache
 * singleton, either as a plain list or as the cache's full snapshot.
 */
package com.welvero.client.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvero.client.cache.PortMappingCache;
import com.welvero.client.model.PortMappingRecord;
import com.welvero.client.service.CloudApiService;
import com.welvero.client.service.TokenService;
import com.welvero.client.util.LogUtil;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 端口映射控制器
 * 处理端口映射配置相关的HTTP请求
 */
public class PortMappingController {
    
    private static final Logger log = LoggerFactory.getLogger(PortMappingController.class);

    private final ObjectMapper objectMapper;

    /**
     * Known environment names mapped to cloud base URLs; an unknown or missing environment falls
     * back to DEFAULT_ENVIRONMENT with the configured cloud address.
     */
    private static final Map<String, String> CLOUD_ENVIRONMENTS = Map.of(
            "uat", "https://frp-uat.cloud.example",
            "prod", "https://frp.cloud.example"
    );
    private static final String DEFAULT_ENVIRONMENT = "uat";
    
    private final CloudApiService cloudApiService;
    private final TokenService tokenService;
    
    /**
     * 构造函数
     * 
     * @param cloudApiService 云端API服务
     * @param tokenService    Token服务
     */
    public PortMappingController(CloudApiService cloudApiService, TokenService tokenService) {
        this.cloudApiService = cloudApiService;
        this.tokenService = tokenService;
        this.objectMapper = new ObjectMapper();
    }
    
    /**
     * 根据Token列表加载端口映射配置
     */
    public void loadByTokens(Context ctx) {
        // Start time for the processingTime field that is added to the response at the end.
        long startTime = System.currentTimeMillis();
        
        try {
            // 1. 解析请求体
            String requestBody = ctx.body();
            LogUtil.info(log, "收到端口映射配置请求，请求体: {}", requestBody);
            
            // The body must be a JSON object. An unparsable body throws into the catch below,
            // whose own re-parse then fails as well and yields the 500 response.
            Map<String, Object> request = objectMapper.readValue(requestBody, Map.class);
            // The tokens come from the token service, not from the request body.
            List<String> tokens = tokenService.getTokens();
            LogUtil.info(log, "请求tokens: {}", requestBody);
            
            // 2. 验证Token列表
            if (tokens == null || tokens.isEmpty()) {
                LogUtil.warn(log, "tokens参数为空，返回空数据");
                Map<String, Object> response = new HashMap<>();
                response.put("success", true);
                response.put("message", "暂未配置Token");
                response.put("portMappings", Collections.emptyList());
                response.put("tokens", Collections.emptyList());
                response.put("source", "empty-tokens");
                response.put("timestamp", System.currentTimeMillis());
                ctx.json(response);
                return;
            }
            
            LogUtil.info(log, "开始加载端口映射配置，tokens: {}", tokens);
            
            // 3. 确定环境与目标服务器
            String environment = (String) request.get("environment");
            String serverUrl = (String) request.get("serverUrl");

            String cloudServerUrl;
            // Resolution order is a non-blank serverUrl first, then a known environment, then the
            // configured cloud address. For example, environment "prod" without serverUrl picks
            // the prod URL, while "dev" is replaced by "uat" and that name is reported back.
            if (serverUrl != null && !serverUrl.trim().isEmpty()) {
                cloudServerUrl = serverUrl;
                LogUtil.debug(log, "使用前端传递的服务器地址: {}", cloudServerUrl);
            } else if (environment != null && CLOUD_ENVIRONMENTS.containsKey(environment)) {
                cloudServerUrl = CLOUD_ENVIRONMENTS.get(environment);
                LogUtil.debug(log, "使用环境 '{}' 对应的服务器地址: {}", environment, cloudServerUrl);
            } else {
                environment = DEFAULT_ENVIRONMENT;
                cloudServerUrl = CloudApiService.resolveCloudUrl();
                LogUtil.debug(log, "使用默认环境 '{}'，服务器地址: {}", environment, cloudServerUrl);
            }

            LogUtil.debug(log, "使用环境: {}，云端服务器地址: {}", environment, cloudServerUrl);
            
            // 4. 调用云端API
            CloudApiService.CloudApiResult result = cloudApiService.requestPortMappings(tokens, cloudServerUrl);
            
            // 5. 构建响应（合并本地缓存中的状态与错误信息）
            Map<String, Object> response = new HashMap<>();
            if (result.isSuccess()) {
                List<PortMappingRecord> cloudRecords = result.getPortMappings();
                // 将本地已经停止的映射状态/错误信息合并到最新数据中
                mergeCacheStatus(cloudRecords);

                // 云端API调用成功
                response.put("success", true);
                response.put("message", "端口映射配置加载成功");
                response.put("portMappings", cloudRecords);
                response.put("source", "cloud-api");
                
                LogUtil.info(log, "云端API调用成功，返回 {} 条端口映射", 
                        cloudRecords != null ? cloudRecords.size() : 0);
            } else {
                // 云端API调用失败，返回模拟数据
                LogUtil.warn(log, "云端API调用失败: {}，返回模拟数据", result.getMessage());
                // success stays true even here, so clients must read source "mock-data" to tell
                // sample data from real data.
                response.put("success", true);
                response.put("message", "云端API暂时不可用，返回模拟数据");
                response.put("portMappings", generateMockPortMappings(tokens));
                response.put("source", "mock-data");
            }
            
            // 6. 添加元数据
            response.put("tokens", new ArrayList<>(tokens));
            response.put("timestamp", System.currentTimeMillis());
            response.put("environment", environment);
            response.put("cloudServerUrl", cloudServerUrl);
            response.put("processingTime", System.currentTimeMillis() - startTime);
            
            // 7. 输出响应日志（用于调试）
            String responseJson = objectMapper.writeValueAsString(response);
            LogUtil.debug(log, "返回端口映射配置响应: {}", responseJson);
            
            ctx.json(response);
            
        } catch (Exception e) {
            LogUtil.error(log, "加载端口映射配置失败", e);
            
            // 发生异常时返回模拟数据
            try {
                // The fallback reads tokens from the request body's "tokens" field rather than
                // from the token service, defaulting to an empty list. If the body cannot be
                // parsed again, or an element is not a string, the inner catch answers 500 with
                // the original error's message.
                Map<String, Object> request = objectMapper.readValue(ctx.body(), Map.class);
                List<String> tokens = (List<String>) request.get("tokens");
                
                Map<String, Object> response = new HashMap<>();
                response.put("success", true);
                response.put("message", "系统异常，返回模拟数据: " + e.getMessage());
                response.put("portMappings", generateMockPortMappings(tokens != null ? tokens : List.of()));
                response.put("source", "error-fallback");
                response.put("timestamp", System.currentTimeMillis());
                response.put("error", e.getMessage());
                
                ctx.json(response);
            } catch (Exception ex) {
                ctx.status(500).json(Map.of(
                        "success", false,
                        "message", "加载端口映射配置失败: " + e.getMessage()
                ));
            }
        }
    }

    /**
     * 将本地缓存中的停止状态/错误信息合并到云端返回的数据中
     */
    private void mergeCacheStatus(List<PortMappingRecord> cloudRecords) {
        // Empty cloud or cache data leaves the records untouched.
        if (cloudRecords == null || cloudRecords.isEmpty()) {
            return;
        }
        List<PortMappingRecord> cachedRecords = PortMappingCache.getInstance().getPortMappings();
        if (cachedRecords == null || cachedRecords.isEmpty()) {
            return;
        }
        for (PortMappingRecord cached : cachedRecords) {
            // Only cached records with status "STOPED" or a non-null error message are carried
            // over; all others are skipped.
            if (!"STOPED".equals(cached.getStatus()) && cached.getErrorMessage() == null) {
                continue;
            }
            // 在云端数据中找到对应记录并覆盖状态/错误信息
            for (PortMappingRecord cloud : cloudRecords) {
                // Records match on token, server IP and server port, and only the first match is
                // updated. Both fields are copied, so a stopped record without an error also
                // clears any error the cloud sent.
                if (Objects.equals(cached.getToken(), cloud.getToken())
                        && Objects.equals(cached.getServerIp(), cloud.getServerIp())
                        && cached.getServerPort() == cloud.getServerPort()) {
                    cloud.setStatus(cached.getStatus());
                    cloud.setErrorMessage(cached.getErrorMessage());
                    LogUtil.debug(log, "合并缓存状态: token={}, status={}, error={}", cloud.getToken(), cloud.getStatus(), cloud.getErrorMessage());
                    break;
                }
            }
        }
    }
    
    /**
     * 生成模拟端口映射数据
     */
    private List<Map<String, Object>> generateMockPortMappings(List<String> tokens) {
        // Builds one entry per token holding its sample mappings; an empty token list gives an
        // empty result.
        List<Map<String, Object>> portMappings = new ArrayList<>();
        
        for (String token : tokens) {
            Map<String, Object> mapping = new HashMap<>();
            mapping.put("token", token);
            mapping.put("mappings", generateMockMappings(token));
            portMappings.add(mapping);
            
            LogUtil.debug(log, "为token '{}' 生成模拟映射配置", token);
        }
        
        return portMappings;
    }
    
    /**
     * 获取所有端口映射配置
     */
    public void getAllMappings(Context ctx) {
        try {
            // 返回缓存中持有的端口映射记录
            List<PortMappingRecord> allMappings = PortMappingCache.getInstance().getPortMappings();
            
            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("message", "获取所有端口映射配置成功");
            response.put("portMappings", allMappings);
            response.put("timestamp", System.currentTimeMillis());
            
            ctx.json(response);
            
        } catch (Exception e) {
            LogUtil.error(log, "获取所有端口映射配置失败", e);
            ctx.status(500).json(Map.of(
                    "success", false,
                    "message", "获取所有端口映射配置失败: " + e.getMessage()
            ));
        }
    }
    
    /**
     * 加载缓存数据
     */
    public void loadCache(Context ctx) {
        try {
            // 输出请求日志
            LogUtil.info(log, "收到加载缓存请求");
            
            // 获取缓存实例并转换为响应数据
            Map<String, Object> response = PortMappingCache.getInstance().toResponseMap();
            response.put("timestamp", System.currentTimeMillis());
            
            // 输出响应日志（用于调试）
            String responseJson = objectMapper.writeValueAsString(response);
            LogUtil.debug(log, "返回缓存数据响应: {}", responseJson);
            
            ctx.json(response);
            
        } catch (Exception e) {
            LogUtil.error(log, "加载缓存失败", e);
            ctx.status(500).json(Map.of(
                    "success", false,
                    "message", "加载缓存失败: " + e.getMessage()
            ));
        }
    }
    
    // ============== 模拟数据生成方法 ==============
    
    private List<Map<String, Object>> generateMockMappings(String token) {
        List<Map<String, Object>> mappings = new ArrayList<>();
        
        // 根据token生成不同的映射配置
        if (token.contains("test") || token.contains("demo")) {
            mappings.add(createMapping("web", 80, 8080, "HTTP服务"));
            mappings.add(createMapping("ssh", 22, 2222, "SSH服务"));
        } else {
            mappings.add(createMapping("default", 8080, 18080, "Web应用"));
        }
        
        return mappings;
    }
    
    /**
     * The remote port comes before the local port in the arguments. Every sample is marked
     * "active" and stamped with the current time.
     */
    private Map<String, Object> createMapping(String name, int remotePort, int localPort, String description) {
        Map<String, Object> mapping = new HashMap<>();
        mapping.put("name", name);
        mapping.put("remotePort", remotePort);
        mapping.put("localPort", localPort);
        mapping.put("description", description);
        mapping.put("status", "active");
        mapping.put("createdAt", System.currentTimeMillis());
        return mapping;
    }

}
