/*
 * Loads port mappings from the cloud with the saved tokens when the program starts, then reloads
 * them on a fixed-rate daemon timer. startAutoLoad tests the connection, reads the tokens and
 * makes one call with retries, and only then starts the timer. startTimerIfNeeded does the same
 * call and start later, once tokens exist and no timer is running. Every call goes through
 * callCloudApiWithRetry, which makes up to retryCount attempts with retryDelay between failures.
 * The shared state is refreshTimer, which is null whenever no refresh is scheduled.
 */
package com.welvero.client.service;

import com.welvero.client.util.LogUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动加载服务类
 * 负责管理程序启动时的自动加载功能，包括调用云端API和处理响应
 */
public class AutoLoadService {
    private static final Logger log = LoggerFactory.getLogger(AutoLoadService.class);

    private final TokenService tokenService;
    private final CloudApiService cloudApiService;
    /**
     * This flag gates only startAutoLoad; startTimerIfNeeded and startPeriodicRefresh ignore it.
     */
    private boolean autoLoadEnabled = true;
    /**
     * This is the total number of attempts, not extra retries. If it is 0 or less, the loop never
     * runs and the call returns false without contacting the cloud.
     */
    private int retryCount = 3;
    private int retryDelay = 5000; // 5秒

    // 定时刷新相关
    private Timer refreshTimer;
    /**
     * 900000 ms is 15 × 60 × 1000. The same value is also the delay before the first timer run.
     */
    private long refreshInterval = 900000L; // 默认15分钟（900000毫秒）

    public AutoLoadService(TokenService tokenService, CloudApiService cloudApiService) {
        this.tokenService = tokenService;
        this.cloudApiService = cloudApiService;
    }

    /**
     * 设置是否启用自动加载
     * @param autoLoadEnabled 是否启用
     */
    public void setAutoLoadEnabled(boolean autoLoadEnabled) {
        this.autoLoadEnabled = autoLoadEnabled;
    }

    /**
     * 设置重试次数
     * @param retryCount 重试次数
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * 设置重试延迟（毫秒）
     * @param retryDelay 重试延迟
     */
    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * 启动自动加载流程
     * 在程序启动完成后调用
     */
    public void startAutoLoad() {
        // When disabled, this method starts neither the first load nor the timer.
        if (!autoLoadEnabled) {
            LogUtil.info(log, "自动加载功能已禁用，跳过自动加载");
            return;
        }

        LogUtil.info(log, "程序启动完成，开始自动加载配置...");

        try {
            // 测试云端连接
            LogUtil.info(log, "测试云端API连接...");
            // A failed test returns before startPeriodicRefresh, so no refresh runs until
            // something else starts it, such as startTimerIfNeeded.
            boolean connectionTest = cloudApiService.testConnection();
            if (!connectionTest) {
                LogUtil.warn(log, "云端API连接测试失败，跳过自动加载");
                return;
            }
            LogUtil.info(log, "云端API连接测试成功");

            // 获取已保存的token
            List<String> tokens = tokenService.getTokens();
            // An empty token list also returns early without starting the timer.
            if (tokens.isEmpty()) {
                LogUtil.info(log, "未找到已保存的token，跳过自动加载");
                return;
            }

            LogUtil.info(log, "找到 {} 个已保存的token", tokens.size());

            // 调用云端API
            LogUtil.info(log, "开始调用云端API获取配置...");
            // This blocks the caller for up to (retryCount - 1) × retryDelay of sleep plus request
            // time; with the defaults that is 10 seconds of sleep.
            boolean success = callCloudApiWithRetry(tokens);

            if (success) {
                LogUtil.info(log, "云端配置加载成功");
            } else {
                LogUtil.warn(log, "云端配置加载失败，已达到最大重试次数");
            }

        } catch (Exception e) {
            // An exception in the steps above is logged and then falls through to start the timer,
            // unlike the early returns.
            LogUtil.error(log, "自动加载配置时发生错误", e);
        }
        
        // 启动定时刷新任务
        startPeriodicRefresh();
    }

    /**
     * 设置定时刷新间隔
     * @param refreshInterval 刷新间隔（毫秒）
     */
    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * 启动定时刷新任务
     * 每隔指定时间间隔调用云端API更新缓存
     */
    public void startPeriodicRefresh() {
        // 如果已经有定时任务在运行，先停止
        stopPeriodicRefresh();

        // The minutes figure uses integer division, so 900000 logs as 15 and 90000 logs as 1.
        LogUtil.info(log, "启动定时刷新任务，间隔 {} 毫秒（约 {} 分钟）",
                refreshInterval, refreshInterval / 60000);

        // Each Timer owns its own thread, so the earlier stop prevents two refresh loops. A daemon
        // thread does not keep the JVM alive.
        refreshTimer = new Timer("AutoLoadRefreshTimer", true); // 守护线程
        // At fixed rate, the first run comes one full interval after scheduling, because an
        // immediate call has already happened. Runs delayed by long retry sleeps are executed back
        // to back to catch up.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The catch matters because an exception escaping run would kill the Timer thread
                // and cancel all later runs.
                try {
                    LogUtil.info(log, "定时刷新：开始调用云端API更新缓存...");

                    // 获取当前token
                    List<String> tokens = tokenService.getTokens();
                    // Tokens are read again on every run, so changes apply without a restart. An
                    // empty list skips only this run.
                    if (tokens.isEmpty()) {
                        LogUtil.warn(log, "定时刷新：未找到token，跳过");
                        return;
                    }

                    // 调用云端API更新缓存
                    callCloudApiWithRetry(tokens);

                } catch (Exception e) {
                    LogUtil.error(log, "定时刷新时发生错误", e);
                }
            }
        }, refreshInterval, refreshInterval); // 首次延迟，然后定期执行

        LogUtil.info(log, "定时刷新任务已启动");
    }

    /**
     * 检查是否需要启动定时器
     * 当 token 非空且当前没有定时器运行时，立即启动加载并启动定时器
     */
    public void startTimerIfNeeded() {
        // The null check stops a second immediate load and timer once refreshing is already
        // scheduled.
        List<String> tokens = tokenService.getTokens();
        // 检查是否有 token 可用以及定时器是否未启动
        if (!tokens.isEmpty() && refreshTimer == null) {
            LogUtil.info(log, "检测到 token 非空且定时器未启动，立即调用云端并启动定时刷新");
            // 立即调用一次云端获取数据
            callCloudApiWithRetry(tokens);
            // 启动定时刷新任务
            startPeriodicRefresh();
        }
    }

    /**
     * 停止定时刷新任务
     */
    public void stopPeriodicRefresh() {
        if (refreshTimer != null) {
            // cancel prevents future runs but lets a run in progress finish. Clearing the field
            // lets startTimerIfNeeded start again.
            refreshTimer.cancel();
            refreshTimer = null;
            LogUtil.info(log, "定时刷新任务已停止");
        }
    }
    
    /**
     * 带重试机制的云端API调用
     * @param tokens token列表
     * @return 是否调用成功
     */
    public boolean callCloudApiWithRetry(List<String> tokens) {
        // With retryCount 3: attempt 1 fails and sleeps, attempt 2 fails and sleeps, attempt 3
        // fails without sleeping, and the method returns false.
        for (int i = 1; i <= retryCount; i++) {
            try {
                LogUtil.info(log, "第 {} 次尝试调用云端API...", i);
                
                CloudApiService.CloudApiResult response = cloudApiService.requestPortMappings(tokens);
                
                if (response.isSuccess()) {
                    LogUtil.info(log, "第 {} 次尝试成功", i);
                    return true;
                } else {
                    LogUtil.warn(log, "第 {} 次尝试失败: {}", i, response.getMessage());
                    
                    // There is no sleep after the last attempt.
                    if (i < retryCount) {
                        LogUtil.info(log, "等待 {} 毫秒后重试...", retryDelay);
                        try {
                            Thread.sleep(retryDelay);
                        } catch (InterruptedException e) {
                            // Restoring the interrupt flag and returning false stops further
                            // attempts at once.
                            Thread.currentThread().interrupt();
                            LogUtil.warn(log, "重试等待被中断");
                            return false;
                        }
                    }
                }
                
            } catch (Exception e) {
                // A thrown exception is retried like an unsuccessful result, but only its message
                // is logged.
                LogUtil.error(log, "第 {} 次尝试时发生异常: {}", i, e.getMessage());
                
                if (i < retryCount) {
                    LogUtil.info(log, "等待 {} 毫秒后重试...", retryDelay);
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        LogUtil.warn(log, "重试等待被中断");
                        return false;
                    }
                }
            }
        }
        
        // Reached when every attempt failed or when retryCount is below 1.
        return false;
    }
    
}
