/*
 * Runs a local web console: it builds the token, cloud API and auto-load services, hands them to
 * the controllers, and serves the REST routes plus classpath static pages through Javalin on the
 * port given as the first argument, or 4421. TokenService tells AutoLoadService through a callback
 * when the first token arrives, and only then does the auto-load timer start. Once the server is
 * up, main shortens the connector idle timeout, starts a daemon thread that sends a local GET
 * every second, and registers a shutdown hook. After a one-second pause it then starts auto-load
 * and the frpc auto-starter singleton.
 */
package com.welvero.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvero.client.controller.ConfigController;
import com.welvero.client.controller.PortMappingController;
import com.welvero.client.controller.TokenController;
import com.welvero.client.controller.VersionCheckController;
import com.welvero.client.service.AutoLoadService;
import com.welvero.client.service.CloudApiService;
import com.welvero.client.service.FrpcAutoStarterService;
import com.welvero.client.service.TokenService;
import com.welvero.client.util.LogUtil;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;
import io.javalin.jetty.JettyServer;

import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FRPC 客户端主类
 * 使用 Javalin 作为 HTTP 服务器
 */
public class Main {
    /**
     * Assigned in the static block, not inline, so the logger is created only after the
     * simple-logger properties are set.
     */
    private static final Logger log;

    static {
        // 配置简单日志打印格式
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.slf4j.simpleLogger.log.org.eclipse.jetty", "warn");
        System.setProperty("org.slf4j.simpleLogger.log.com.frpc", "debug");

        // Must come after the setProperty calls: the simple logger reads them when it initialises,
        // so an earlier lookup would keep the default format and levels.
        log = LoggerFactory.getLogger(Main.class);
    }

    public static void main(String[] args) {
        // 解析命令行参数
        int port = 4421;
        // Only the first argument is read. A non-numeric value such as "abc" keeps 4421 and logs a
        // warning.
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                LogUtil.warn(log, "Invalid port number, using default port 4421");
            }
        }

        // 创建服务实例（注意初始化顺序：tokenService -> cloudApiService -> autoLoadService）
        TokenService tokenService = new TokenService();
        ObjectMapper objectMapper = new ObjectMapper();
        CloudApiService cloudApiService = new CloudApiService(objectMapper);

        // 先创建 autoLoadService（但不启动定时器）
        AutoLoadService autoLoadService = new AutoLoadService(tokenService, cloudApiService);

        // 设置回调：当第一个 token 被添加时，启动定时器
        tokenService.setOnFirstTokenAdded(() -> {
            // TokenService calls this when the first token is added, possibly on an HTTP request
            // thread. The lambda captures autoLoadService, which is why that service is built
            // before the callback is registered.
            autoLoadService.startTimerIfNeeded();
        });

        // 控制器 - 传入依赖
        TokenController tokenController = new TokenController(tokenService);
        PortMappingController portMappingController = new PortMappingController(cloudApiService, tokenService);
        ConfigController configController = new ConfigController();
        VersionCheckController versionCheckController = new VersionCheckController(objectMapper);

        // Static files come from the /static folder on the classpath and are served at the site
        // root, so /index.html maps to /static/index.html.
        Javalin app = Javalin.create(config -> {
            // 设置静态文件路径
            config.staticFiles.add(staticFiles -> {
                staticFiles.hostedPath = "/";              // 对外路径
                staticFiles.directory = "/static";         // 资源文件夹（注意前导斜杠）
                staticFiles.location = Location.CLASSPATH; // 从 classpath 加载
            });

            config.showJavalinBanner = false; // 禁用 Javalin 横幅
            // 自定义 Jetty 线程池（最大 50 线程，最小 8 线程，空闲 60 秒回收）
            config.jetty.server(() -> {
                org.eclipse.jetty.util.thread.QueuedThreadPool threadPool =
                    new org.eclipse.jetty.util.thread.QueuedThreadPool(50, 8, 60000);
                org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(threadPool);
                return server;
            });
        });
        // 注册 REST API 路由
        app.get("/api/tokens", tokenController::getTokens);               // 获取所有 token
        app.post("/api/tokens", tokenController::saveTokens);             // 保存 token 列表
        app.post("/api/tokens/add", tokenController::addToken);            // 保存单个 token
        app.delete("/api/tokens/{token}", tokenController::removeToken);   // 删除单个 token
        app.delete("/api/tokens", tokenController::clearTokens);           // 清空所有 token

        app.post("/api/app/port-mapping/load-by-tokens", portMappingController::loadByTokens);
        app.get("/api/app/port-mapping/all", portMappingController::getAllMappings);
        app.get("/api/app/port-mapping/loadCache", portMappingController::loadCache);

        app.get("/api/configs", configController::getAllConfigs);
        app.get("/api/configs/{id}", configController::getConfig);
        app.post("/api/configs", configController::createConfig);
        app.put("/api/configs/{id}", configController::updateConfig);
        app.delete("/api/configs/{id}", configController::deleteConfig);
        app.post("/api/start/{configId}", configController::startFrpc);
        app.post("/api/stop/{configId}", configController::stopFrpc);

        app.get("/api/app/version/check", versionCheckController::checkVersion);
        
        // 健康检查端点
        app.get("/api/health", ctx -> ctx.json(java.util.Map.of(
            "status", "healthy",
            "timestamp", System.currentTimeMillis()
        )));

        // 重定向根路径到 index.html
        app.get("/", ctx -> ctx.redirect("/index.html"));
        // 启动服务器
        app.start(port);
        // 设置连接空闲超时：获取底层 Server 的 connectors 并调整
        try {
            // Runs only after app.start, when a connector exists. Any failure here, such as no
            // connector or one that is not a ServerConnector, is only logged, and the server keeps
            // its default idle timeout.
            JettyServer js = app.jettyServer();
            if (js != null) {
                org.eclipse.jetty.server.Server jettyServer = js.server(); // 获取底层 Jetty Server
                ServerConnector conn = (ServerConnector) jettyServer.getConnectors()[0];
                conn.setIdleTimeout(5_000); // 连接空闲 5 秒关闭
                LogUtil.info(log, "连接闲置超时已设为 {}ms", conn.getIdleTimeout());
            }
        } catch (Exception e) {
            LogUtil.warn(log, "无法设置连接超时: {}", e.getMessage());
        }

        LogUtil.info(log, "FRPC Client started on port {}", port);
        LogUtil.info(log, "Open http://localhost:{}/ in your browser", port);
        // 启动看门狗线程，每隔 1 秒发送一次本地快速 HTTP 请求
        try {
            // The client and request are built once and reused on every watchdog tick; the connect
            // and response timeouts are both 2 seconds.
            java.net.http.HttpClient hc = java.net.http.HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(2))
                    .build();
            java.net.http.HttpRequest hr = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create("http://localhost:" + port + "/"))
                    .timeout(java.time.Duration.ofSeconds(2))
                    .GET().build();
            Thread watchdog = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
                    // sendAsync returns at once and the future is dropped, so a slow or failed
                    // request does not delay the next tick, and errors go unseen.
                    try { hc.sendAsync(hr, java.net.http.HttpResponse.BodyHandlers.discarding()); } catch (Exception ignored) {}
                }
            }, "server-watchdog");
            // A daemon thread, so this endless loop does not keep the JVM alive at exit.
            watchdog.setDaemon(true);
            watchdog.start();
            LogUtil.info(log, "看门狗线程已启动，每 1 秒发送健康检查");
        } catch (Exception e) {
            LogUtil.warn(log, "看门狗线程启动失败: {}", e.getMessage());
        }

        // 添加关闭钩子，在应用退出时清理 frpc 进程和 token
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LogUtil.info(log, "应用关闭，清理 frpc 进程和 token 脚本");
            // The frpc processes are torn down before the HTTP server stops. The hook runs on a
            // normal JVM exit such as Ctrl+C or SIGTERM.
            FrpcAutoStarterService.getInstance().destroy();
            app.stop();
            LogUtil.info(log, "HTTP 服务器已停止");
        }));

        // 应用启动后自动加载 token，并启动 frpc 自动启动服务
        try {
            // This runs on the main thread after the server is already taking requests.
            Thread.sleep(1000); // 等待服务器完全启动
            autoLoadService.startAutoLoad();

            // 启动自动启动服务
            FrpcAutoStarterService frpcAutoStarterService = FrpcAutoStarterService.getInstance();
            frpcAutoStarterService.start();
            LogUtil.info(log, "FRPC auto-starter service started");
        } catch (InterruptedException e) {
            // Restores the interrupt flag. In this case neither auto-load nor the auto-starter is
            // started, but the HTTP server keeps running.
            Thread.currentThread().interrupt();
            LogUtil.info(log, "Auto-load interrupted");
        }
    }
}
