/*
 * Posts a body as JSON with java.net.http and returns the reply body as a string. The body is
 * written with the ObjectMapper handed in, and an I/O failure is thrown to the caller.
 */
package com.welvero.client.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * HTTP 请求工具类
 */
public class HttpClientUtil {

    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    public HttpClientUtil(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    /**
     * 以 JSON 格式 POST 请求体，返回响应体字符串
     */
    public String postForString(String url, Object body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                .build();
        return httpClient.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
