/*
 * The retry rule under auto-load: a failing cloud is asked retryCount times in all, and the first
 * success ends the attempts.
 */
package com.welvero.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoLoadServiceTest {

    /** Answers failure until the given attempt, then success, counting the attempts. */
    private static class CountingCloud extends CloudApiService {
        private final int succeedOn;
        private int calls;

        CountingCloud(int succeedOn) {
            super(new ObjectMapper());
            this.succeedOn = succeedOn;
        }

        @Override
        public CloudApiResult requestPortMappings(List<String> tokens) {
            calls++;
            return calls == succeedOn ? CloudApiResult.success(List.of(), "url", tokens) : CloudApiResult.failure("down");
        }
    }

    @Test
    void retriesUpToRetryCountAndStopsAtFirstSuccess() {
        CountingCloud failing = new CountingCloud(0);
        AutoLoadService service = new AutoLoadService(null, failing);
        service.setRetryDelay(0);
        assertFalse(service.callCloudApiWithRetry(List.of("t")));
        assertEquals(3, failing.calls);

        CountingCloud second = new CountingCloud(2);
        service = new AutoLoadService(null, second);
        service.setRetryDelay(0);
        assertTrue(service.callCloudApiWithRetry(List.of("t")));
        assertEquals(2, second.calls);
    }
}
