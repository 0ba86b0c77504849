/*
 * Keeps an ordered in-memory token list mirrored to a plain text file with one token per line. The
 * file is read once at construction and rewritten whole after every change. A registered callback
 * runs when the list goes from empty to non-empty through saveTokens or addToken.
 */
package com.welvero.client.service;

import com.welvero.client.util.LogUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Token服务 —— 纯文件存储
 *
 * <p>存储格式：数据文件 data 中每行一个token。
 * 数据目录由环境变量 FRPC_DATA_DIR 指定，未设置时使用当前工作目录。
 */
public class TokenService {

    /** 数据文件名 */
    private static final String DEFAULT_DATA_FILE = "data";

    /** 环境变量名：数据目录 */
    private static final String DATA_DIR_ENV = "FRPC_DATA_DIR";

    /**
     * Either the data file inside the FRPC_DATA_DIR directory, or the bare relative name, which
     * resolves against the current working directory.
     */
    private final String dataFilePath;
    private List<String> tokens = new ArrayList<>();
    /**
     * Runs on the calling thread right after the file write, and only on the empty-to-non-empty
     * transition.
     */
    private Runnable onFirstTokenAdded;

    private static final org.slf4j.Logger log =
            org.slf4j.LoggerFactory.getLogger(FrpcProcessManager.class);

    public TokenService() {
        // 优先级：1) 环境变量 FRPC_DATA_DIR  2) 当前目录
        String dataDir = System.getenv(DATA_DIR_ENV);

        // A whitespace-only variable counts as unset.
        if (dataDir != null && !dataDir.trim().isEmpty()) {
            java.nio.file.Path dataDirPath = java.nio.file.Paths.get(dataDir.trim());
            this.dataFilePath = dataDirPath.resolve(DEFAULT_DATA_FILE).toString();
            log("使用数据目录: " + dataDirPath.toAbsolutePath());
        } else {
            this.dataFilePath = DEFAULT_DATA_FILE;
            log("使用当前工作目录存储数据");
        }

        loadTokensFromFile();
    }

    private void log(String msg)    { LogUtil.debug(log, now() + " [TokenService] " + msg); }
    private void logErr(String msg) { LogUtil.error(log, now() + " [TokenService] ERROR " + msg); }
    private static String now()     { return LocalDateTime.now().format(DT_FMT); }
    /**
     * Static fields initialise in textual order, but now() reads DT_FMT only at call time, after
     * class initialisation has finished.
     */
    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 从数据文件读取token列表
     */
    private void loadTokensFromFile() {
        try {
            java.nio.file.Path filePath = java.nio.file.Paths.get(dataFilePath);
            if (java.nio.file.Files.exists(filePath)) {
                // Each line is trimmed, and blank lines and repeats are dropped. A file holding
                // "a", a blank line and "a" again loads as the single token "a".
                List<String> lines = java.nio.file.Files.readAllLines(filePath);
                for (String line : lines) {
                    String token = line.trim();
                    if (!token.isEmpty() && !tokens.contains(token)) {
                        tokens.add(token);
                    }
                }
                log("从文件加载token (" + filePath.toAbsolutePath() + "): 共 " + tokens.size() + " 个");
            } else {
                // A missing file leaves the list empty; the file is only created by the first
                // save.
                logErr("未配置token: 数据文件不存在 (" + filePath.toAbsolutePath() + ")");
            }
        } catch (IOException e) {
            logErr("读取数据文件失败 (" + dataFilePath + "): " + e.getMessage());
            log("未配置token: 文件读取失败");
        }
    }

    /**
     * 将token列表保存到数据文件
     */
    private void saveTokensToFile() {
        try {
            java.nio.file.Path filePath = java.nio.file.Paths.get(dataFilePath);
            // 确保目录存在
            java.nio.file.Path parentDir = filePath.getParent();
            // For the bare relative file name getParent returns null, so no directory is created.
            if (parentDir != null && !java.nio.file.Files.exists(parentDir)) {
                java.nio.file.Files.createDirectories(parentDir);
            }
            // With default options the file is created or truncated and fully rewritten, in UTF-8,
            // one token per line.
            java.nio.file.Files.write(filePath, tokens);
            log("token已保存到文件 (" + filePath.toAbsolutePath() + "): 共 " + tokens.size() + " 个");
        } catch (IOException e) {
            // Only logged, so the in-memory list keeps the change and the file stays stale until
            // the next successful save.
            logErr("保存token到文件失败 (" + dataFilePath + "): " + e.getMessage());
        }
    }

    public List<String> getTokens() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(tokens);
    }

    public void setOnFirstTokenAdded(Runnable callback) {
        this.onFirstTokenAdded = callback;
    }

    public void saveTokens(List<String> newTokens) {
        boolean wasEmpty = tokens.isEmpty();
        // Unlike loading, the new list is stored as given, without trimming or removing
        // duplicates.
        tokens = new ArrayList<>(newTokens);
        saveTokensToFile();
        // Example: going from [] to ["a"] runs the callback, but going from ["a"] to ["b"] does
        // not.
        if (wasEmpty && !tokens.isEmpty() && onFirstTokenAdded != null) {
            onFirstTokenAdded.run();
        }
    }

    public void addToken(String token) {
        boolean wasEmpty = tokens.isEmpty();
        // A token already present changes nothing: no save and no callback.
        if (!tokens.contains(token)) {
            tokens.add(token);
            saveTokensToFile();
            if (wasEmpty && onFirstTokenAdded != null) onFirstTokenAdded.run();
        }
    }

    public void removeToken(String token) {
        // Removes only the first occurrence and saves only if something was removed. Emptying the
        // list arms the callback again for the next add.
        if (tokens.remove(token)) saveTokensToFile();
    }

    public void clearTokens() {
        // Always saves, even when the list was already empty, leaving an empty file.
        tokens.clear();
        saveTokensToFile();
    }
}
