/*
 * Runs one frpc process per config id. startFrpc writes the config's token into its own file and
 * the generated TOML beside it in the data directory (FRPC_DATA_DIR, else the working directory),
 * starts the frpc binary named by the frpc.path system property (default "frpc" on the PATH) in
 * that directory, and after about a second keeps the process as running only if it is still
 * alive. A reader thread per process collects its output. When a kept process exits without
 * stopFrpc, it leaves the running set, its output becomes the last error, and the crash listener
 * is told once. The monitor of this instance orders starts, stops and exits per id.
 */
package com.welvero.client.service;

import com.welvero.client.model.PortMappingRecord;
import com.welvero.client.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * frpc 进程管理器
 */
public class FrpcProcessManager {
    private static final Logger log = LoggerFactory.getLogger(FrpcProcessManager.class);

    /**
     * Created eagerly behind a private constructor; Main and the tests in the same JVM reach the
     * same maps through getInstance.
     */
    private static final FrpcProcessManager INSTANCE = new FrpcProcessManager();

    /** 保留的进程输出上限（字符数），只留最后一段 */
    private static final int MAX_OUTPUT_CHARS = 8192;

    /**
     * Holds only processes that were still alive one second after start. stopFrpc and
     * forceStopAllFrpc take entries out before killing them, which is how watchProcess tells an
     * intended stop from a crash.
     */
    private final Map<String, Process> runningFrpc = new ConcurrentHashMap<>();
    /**
     * Kept in step with runningFrpc: both are written together under this instance's monitor.
     */
    private final Map<String, FrpcConfig> runningConfigs = new ConcurrentHashMap<>();
    /**
     * Filled on a start IOException, on an exit within the first second, or on a crash; a
     * successful start clears it, while stopFrpc leaves it.
     */
    private final Map<String, String> lastErrorOutputs = new ConcurrentHashMap<>();
    /**
     * Every token file written, for cleanupTokenScripts; a restart of the same id writes the same
     * path, which the set holds once.
     */
    private final Set<Path> tokenScripts = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because watchProcess reads it on reader threads; it is copied to a local there, so
     * a concurrent change cannot null it between the check and the call.
     */
    private volatile ProcessCrashListener processCrashListener;

    /**
     * frpc 进程意外退出的回调
     */
    public interface ProcessCrashListener {
        /**
         * Runs on the process's reader thread, outside the monitor, with the trimmed last output
         * of at most 8192 characters.
         */
        void onProcessCrashed(String configId, String serverAddr, String errorMessage);
    }

    /**
     * 单个 frpc 进程的配置
     */
    public static class FrpcConfig {
        private String configId;
        private String name;
        private String serverAddr;
        /**
         * These defaults last only while no setter runs; createConfigFromPortMapping always sets
         * serverPort from the record, and sets protocol only when the record has one.
         */
        private int serverPort = 7000;
        private String localIp = "127.0.0.1";
        private int localPort;
        private String remotePort;
        private String protocol = "tcp";
        private String token;

        public String getConfigId() { return configId; }
        public void setConfigId(String configId) { this.configId = configId; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getServerAddr() { return serverAddr; }
        public void setServerAddr(String serverAddr) { this.serverAddr = serverAddr; }
        public int getServerPort() { return serverPort; }
        public void setServerPort(int serverPort) { this.serverPort = serverPort; }
        public String getLocalIp() { return localIp; }
        public void setLocalIp(String localIp) { this.localIp = localIp; }
        public int getLocalPort() { return localPort; }
        public void setLocalPort(int localPort) { this.localPort = localPort; }
        public String getRemotePort() { return remotePort; }
        public void setRemotePort(String remotePort) { this.remotePort = remotePort; }
        public String getProtocol() { return protocol; }
        public void setProtocol(String protocol) { this.protocol = protocol; }
        public String getToken() { return token; }
        public void setToken(String token) { this.token = token; }

        /**
         * 存放 token 的文件名；配置 id 中文件名不允许的字符替换为下划线
         */
        public String getTokenScriptName() {
            // For example, configId "a/b c" gives "frpc-token-a_b_c", and a null id gives
            // "frpc-token-null".
            return "frpc-token-" + safeId(configId);
        }

        /**
         * 生成 frpc 的 TOML 配置；token 不写入配置，由 token 文件提供
         */
        public String generateConfigContent(String tokenScriptName) {
            StringBuilder sb = new StringBuilder();
            sb.append("serverAddr = ").append(quote(serverAddr)).append('\n');
            sb.append("serverPort = ").append(serverPort).append('\n');
            sb.append("auth.tokenSource.type = \"file\"\n");
            sb.append("auth.tokenSource.file.path = ").append(quote(tokenScriptName)).append("\n\n");
            sb.append("[[proxies]]\n");
            // A null name falls back to the config id, so each proxy still gets a name.
            sb.append("name = ").append(quote(name != null ? name : configId)).append('\n');
            sb.append("type = ").append(quote(protocol)).append('\n');
            sb.append("localIP = ").append(quote(localIp)).append('\n');
            sb.append("localPort = ").append(localPort).append('\n');
            // A null or blank remotePort omits the key; otherwise the trimmed text goes in
            // unquoted, so " 18080 " becomes remotePort = 18080.
            if (remotePort != null && !remotePort.isBlank()) {
                sb.append("remotePort = ").append(remotePort.trim()).append('\n');
            }
            return sb.toString();
        }

        /**
         * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
         * not doubled again: a"b\ becomes "a\"b\\". Null becomes "".
         */
        private static String quote(String value) {
            String v = value != null ? value : "";
            return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }

    private FrpcProcessManager() {
    }

    public static FrpcProcessManager getInstance() {
        return INSTANCE;
    }

    public void setProcessCrashListener(ProcessCrashListener listener) {
        this.processCrashListener = listener;
    }

    /**
     * 启动 frpc；已在运行的配置不会重复启动
     *
     * @return 进程启动约 1 秒后仍存活则为 true
     */
    public boolean startFrpc(FrpcConfig config) {
        String configId = config.getConfigId();
        // An alive entry returns true without rewriting any file. An entry whose process has died,
        // but which watchProcess has not yet removed, counts as not running, so a new process is
        // started and replaces it.
        if (isProcessRunning(configId)) {
            LogUtil.warn(log, "frpc 已在运行，不重复启动: configId={}", configId);
            return true;
        }
        Process process;
        // Shared with the reader thread; both sides lock on the builder itself.
        StringBuilder output = new StringBuilder();
        Thread reader;
        try {
            Path dataDir = dataDir();
            Files.createDirectories(dataDir);
            String tokenScriptName = config.getTokenScriptName();
            Path tokenFile = dataDir.resolve(tokenScriptName);
            // Overwrites any earlier file for this id; a null token gives an empty file.
            Files.writeString(tokenFile, config.getToken() != null ? config.getToken() : "");
            tokenScripts.add(tokenFile);
            Path configFile = dataDir.resolve("frpc-" + safeId(configId) + ".toml");
            Files.writeString(configFile, config.generateConfigContent(tokenScriptName));

            // 含路径的 frpc.path 按本程序的工作目录解析（进程在数据目录中运行）
            String frpcPath = System.getProperty("frpc.path", "frpc");
            if (frpcPath.contains("/") || frpcPath.contains(java.io.File.separator)) {
                frpcPath = Paths.get(frpcPath).toAbsolutePath().toString();
            }
            LogUtil.info(log, "启动 frpc: {} -c {}", frpcPath, configFile.toAbsolutePath());
            // stderr is merged into stdout so one reader thread sees all of frpc's output.
            process = new ProcessBuilder(frpcPath, "-c", configFile.toAbsolutePath().toString())
                    .directory(dataDir.toFile())
                    .redirectErrorStream(true)
                    .start();
            // The reader starts before the one-second wait, so output is collected from the first
            // line on.
            reader = new Thread(() -> watchProcess(config, process, output), "frpc-" + configId);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            LogUtil.error(log, "frpc 启动失败: configId={}, {}", configId, e.getMessage());
            lastErrorOutputs.put(configId, "frpc 启动失败: " + e.getMessage());
            return false;
        }

        try {
            // Returns early if frpc exits sooner; an interrupt only restores the flag, and the
            // liveness check below still runs.
            process.waitFor(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Shares the monitor with watchProcess's removal. If the process dies after this check,
        // the watcher finds it registered and reports a crash. If it died before, the entry is
        // never made, the watcher's remove fails and this method records the output instead, so
        // one side handles each exit.
        synchronized (this) {
            if (process.isAlive()) {
                runningFrpc.put(configId, process);
                runningConfigs.put(configId, config);
                lastErrorOutputs.remove(configId);
                LogUtil.info(log, "frpc 已启动: configId={}, pid={}", configId, process.pid());
                return true;
            }
        }
        // 进程已退出：等输出读完后记为错误信息
        try {
            // Gives the reader up to two seconds to reach the end of the output; after that the
            // error text may be partial.
            reader.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String error = textOf(output);
        lastErrorOutputs.put(configId, error);
        LogUtil.warn(log, "frpc 启动后立即退出: configId={}, exit={}, 输出: {}", configId, process.exitValue(), error);
        return false;
    }

    /**
     * 读取进程输出直到结束；未经 stopFrpc 的退出视为崩溃
     */
    private void watchProcess(FrpcConfig config, Process process, StringBuilder output) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                LogUtil.debug(log, "[frpc {}] {}", config.getConfigId(), line);
                synchronized (output) {
                    output.append(line).append('\n');
                    // Keeps only the last 8192 characters: at a length of 8200 the first 8 are
                    // cut, possibly mid-line.
                    if (output.length() > MAX_OUTPUT_CHARS) {
                        output.delete(0, output.length() - MAX_OUTPUT_CHARS);
                    }
                }
            }
            // Waits for the exit once output has ended, so exitValue below has a value.
            process.waitFor();
        } catch (IOException e) {
            // An I/O error while reading ends the loop and goes on to the same exit handling.
            LogUtil.debug(log, "读取 frpc 输出结束: {}", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        String configId = config.getConfigId();
        String error = textOf(output);
        synchronized (this) {
            // 仍登记为运行中说明不是 stopFrpc 结束的
            if (!runningFrpc.remove(configId, process)) {
                return;
            }
            runningConfigs.remove(configId);
            lastErrorOutputs.put(configId, error);
        }
        LogUtil.warn(log, "frpc 进程意外退出: configId={}, exit={}, 输出: {}", configId, process.exitValue(), error);
        ProcessCrashListener listener = processCrashListener;
        if (listener != null) {
            listener.onProcessCrashed(configId, config.getServerAddr(), error);
        }
    }

    /**
     * 停止指定配置的 frpc
     *
     * @return 是否有进程在运行
     */
    public boolean stopFrpc(String configId) {
        Process process;
        synchronized (this) {
            // Unregistering before destroy makes the reader's remove fail, so the exit is not
            // reported as a crash.
            process = runningFrpc.remove(configId);
            runningConfigs.remove(configId);
        }
        // False when nothing is registered, for example on a second stop of the same id.
        if (process == null) {
            return false;
        }
        // Asks frpc to end, waits up to five seconds, then kills it; an interrupt kills it at
        // once.
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
        LogUtil.info(log, "frpc 已停止: configId={}", configId);
        return true;
    }

    public void stopAllFrpc() {
        // The concurrent map's key view allows removal while iterating; the stops run one after
        // another, and each may wait up to five seconds.
        for (String configId : runningFrpc.keySet()) {
            stopFrpc(configId);
        }
    }

    /**
     * 立即强制结束所有 frpc 进程
     */
    public void forceStopAllFrpc() {
        Map<String, Process> processes;
        synchronized (this) {
            // Copied and cleared under the monitor, so each reader sees its process unregistered;
            // the kills then happen outside the lock, without waiting.
            processes = new HashMap<>(runningFrpc);
            runningFrpc.clear();
            runningConfigs.clear();
        }
        processes.values().forEach(Process::destroyForcibly);
        LogUtil.info(log, "已强制停止 {} 个 frpc 进程", processes.size());
    }

    /**
     * 删除写出的 token 文件
     */
    public void cleanupTokenScripts() {
        for (Path tokenFile : tokenScripts) {
            try {
                // A path leaves the set only after its deletion succeeds, so a failed file is
                // tried again on the next call.
                Files.deleteIfExists(tokenFile);
                tokenScripts.remove(tokenFile);
            } catch (IOException e) {
                LogUtil.warn(log, "删除 token 文件失败: {}", tokenFile);
            }
        }
    }

    public boolean isProcessRunning(String configId) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key; a
        // registered but dead process also yields false.
        Process process = configId != null ? runningFrpc.get(configId) : null;
        return process != null && process.isAlive();
    }

    /**
     * @return 存活进程的配置（configId → FrpcConfig）
     */
    public Map<String, FrpcConfig> getRunningProcesses() {
        Map<String, FrpcConfig> result = new HashMap<>();
        // Leaves out configs whose process is registered but no longer alive; the result is a new
        // map.
        runningConfigs.forEach((id, config) -> {
            if (isProcessRunning(id)) {
                result.put(id, config);
            }
        });
        return result;
    }

    public Map<String, Process> getRunningFrpc() {
        // A copy of the map; the Process objects themselves are shared.
        return new HashMap<>(runningFrpc);
    }

    public String getLastErrorOutput(String configId) {
        // Null when no failure was recorded, or after a successful start cleared it.
        return lastErrorOutputs.get(configId);
    }

    /**
     * 由端口映射记录生成 frpc 配置；没有 id 或服务器地址时返回 null
     */
    public FrpcConfig createConfigFromPortMapping(PortMappingRecord record) {
        if (record == null || record.getId() == null || record.getServerIp() == null) {
            return null;
        }
        FrpcConfig config = new FrpcConfig();
        config.setConfigId(record.getId());
        config.setName(record.getName());
        config.setServerAddr(record.getServerIp());
        config.setServerPort(record.getServerPort());
        config.setLocalPort(record.getLocalPort());
        config.setRemotePort(record.getRemotePort());
        if (record.getProtocol() != null) {
            config.setProtocol(record.getProtocol());
        }
        // May be null; startFrpc then writes an empty token file.
        config.setToken(record.getToken());
        return config;
    }

    private static Path dataDir() {
        // FRPC_DATA_DIR is trimmed; when it is unset or blank, the absolute working directory is
        // used.
        String dir = System.getenv("FRPC_DATA_DIR");
        return dir != null && !dir.trim().isEmpty() ? Paths.get(dir.trim()) : Paths.get("").toAbsolutePath();
    }

    private static String safeId(String configId) {
        // Each character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore: "a:b" gives "a_b".
        return String.valueOf(configId).replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static String textOf(StringBuilder output) {
        // Locks the same builder the reader appends to, so the text is not read mid-append.
        synchronized (output) {
            return output.toString().trim();
        }
    }
}
