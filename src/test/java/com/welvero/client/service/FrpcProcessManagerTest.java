/*
 * The rules FrpcProcessManager's frpc configs rest on: the token stays out of the config text and
 * is named through its own file, and a mapping without a server address gives no config.
 */
package com.welvero.client.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvero.client.model.PortMappingRecord;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrpcProcessManagerTest {

    @Test
    void configFromMappingNamesTokenFileWithoutToken() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // The extra "x" field must be ignored when the record is read; otherwise readValue throws
        // and the test fails before reaching any assertion. Note that remotePort is given as the
        // string "6080".
        PortMappingRecord record = json.readValue("{\"id\":\"m/1\",\"name\":\"web\",\"token\":\"secret\","
                + "\"serverIp\":\"10.0.0.5\",\"serverPort\":7100,\"localPort\":80,\"remotePort\":\"6080\",\"x\":1}",
                PortMappingRecord.class);
        // getInstance returns one shared manager, so this test and any others that use it work on
        // the same object.
        FrpcProcessManager.FrpcConfig config = FrpcProcessManager.getInstance().createConfigFromPortMapping(record);
        // The token file name is passed back in. The path line checked below must name exactly
        // this value.
        String text = config.generateConfigContent(config.getTokenScriptName());

        assertFalse(text.contains("secret"));
        // No slash means the config names a bare file name with no directory part.
        assertFalse(config.getTokenScriptName().contains("/"));
        assertTrue(text.contains("auth.tokenSource.file.path = \"" + config.getTokenScriptName() + "\""));
        assertTrue(text.contains("serverAddr = \"10.0.0.5\"\nserverPort = 7100\n"));
        // The string "6080" is written unquoted as a number, and localIP is fixed to loopback.
        assertTrue(text.contains("[[proxies]]\nname = \"web\"\ntype = \"tcp\"\nlocalIP = \"127.0.0.1\"\nlocalPort = 80\nremotePort = 6080\n"));

        // This record has only an id and no serverIp, so it must yield null rather than a
        // half-filled config.
        PortMappingRecord noServer = json.readValue("{\"id\":\"m2\"}", PortMappingRecord.class);
        assertNull(FrpcProcessManager.getInstance().createConfigFromPortMapping(noServer));
    }
}
