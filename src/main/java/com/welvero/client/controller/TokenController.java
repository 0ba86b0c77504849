/*
 * Exposes the token list kept by TokenService over HTTP. Its handlers read the list, replace it
 * with a JSON array, add one trimmed token, remove one by path value, and clear it. Each write
 * handler answers with a success flag and a message; only parsing failures and blank tokens
 * produce 400.
 */
package com.welvero.client.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvero.client.service.TokenService;

import io.javalin.http.Context;

import java.util.List;
import java.util.Map;

/**
 * Token管理控制器
 * 处理Token管理的HTTP请求
 */
public class TokenController {
    
    private final TokenService tokenService;
    private final ObjectMapper objectMapper;
    
    /**
     * 构造函数
     * 
     * @param tokenService Token服务实例
     */
    public TokenController(TokenService tokenService) {
        this.tokenService = tokenService;
        this.objectMapper = new ObjectMapper();
    }
    
    /**
     * 获取所有Token
     */
    public void getTokens(Context ctx) {
        // There is no try block, so any failure from the service propagates to Javalin's exception
        // handling.
        List<String> tokens = tokenService.getTokens();
        ctx.json(tokens);
    }
    
    /**
     * 保存Token列表
     */
    public void saveTokens(Context ctx) {
        try {
            // The body must be a JSON array of strings; anything else, or a failure inside
            // saveTokens, is reported as 400.
            List<String> tokens = objectMapper.readValue(ctx.body(), 
                objectMapper.getTypeFactory().constructCollectionType(List.class, String.class));
            
            tokenService.saveTokens(tokens);
            ctx.json(Map.of("success", true, "message", "Tokens saved successfully"));
        } catch (Exception e) {
            ctx.status(400).json(Map.of("success", false, "message", "Invalid request body"));
        }
    }
    
    /**
     * 添加单个Token
     */
    public void addToken(Context ctx) {
        try {
            Map<String, String> request = objectMapper.readValue(ctx.body(), Map.class);
            // A non-string "token" value throws ClassCastException at this assignment and becomes
            // a 400 response.
            String token = request.get("token");
            
            if (token == null || token.trim().isEmpty()) {
                ctx.status(400).json(Map.of("success", false, "message", "Token cannot be empty"));
                return;
            }
            
            // Surrounding whitespace is removed before the token is stored.
            tokenService.addToken(token.trim());
            ctx.json(Map.of("success", true, "message", "Token added successfully"));
        } catch (Exception e) {
            ctx.status(400).json(Map.of("success", false, "message", "Invalid request body"));
        }
    }
    
    /**
     * 删除Token
     */
    public void removeToken(Context ctx) {
        String token = ctx.pathParam("token");
        // The response reports success without checking the outcome of the removal.
        tokenService.removeToken(token);
        ctx.json(Map.of("success", true, "message", "Token removed successfully"));
    }
    
    /**
     * 清空所有Token
     */
    public void clearTokens(Context ctx) {
        tokenService.clearTokens();
        ctx.json(Map.of("success", true, "message", "All tokens cleared"));
    }
}
