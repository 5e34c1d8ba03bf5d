/*
 * Shared setup for the service tests: each subclass runs against the service on a random port with
 * short timeouts, and against two SQLite files in one temporary directory. The static dir and
 * standin are created on the first call of the dynamic-property method, so every test class in the
 * JVM shares the same databases and devices. The helpers send GET, POST and PUT through
 * TestRestTemplate and read each answer as a map.
 */
package com.selletra.mcu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.DeviceStandIn;

/**
 * Starts the service once, on fresh database files and with short waits, and the device stand-in
 * of stubs/ with the devices of stubs/devices.txt, for every test class that extends this.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "mcu.pdnc.largerange.search.timeout=2", "mcu.pdnc.smallrange.search.timeout=2",
        "mcu.pdnc.config.timeout=2", "mcu.pdnc.broadcast.listen.timeout=1",
        "mcu.pdnc.broadcast.listen.config.timeout=1", "mcu.pdnc.single.query.timeout=1",
        "mcu.pdnc.group.query.timeout=2", "mcu.pdnc.broadcast.query.timeout=2",
        "mcu.upgradetaskthread.ftptask.timeout=20", "mcu.upgradetaskthread.ftptask.periodbetweentwofilesupload=1",
        "mcu.upgradetaskthread.ftptask.retrydevicealivecount=2" })
public abstract class ServiceTestBase {

    static Path dir;
    protected static DeviceStandIn standin;

    @Autowired
    protected TestRestTemplate http;

    @DynamicPropertySource
    static void databases(DynamicPropertyRegistry registry) throws Exception {
        // The null check keeps the directory and devices from being created again when the
        // property method runs for another test class.
        if (dir == null) {
            dir = Files.createTempDirectory("mcu");
            ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.INFO);
            standin = new DeviceStandIn(Paths.get("stubs/devices.txt"), dir.resolve("devices"));
            standin.start();
        }
        registry.add("spring.datasource.primary.jdbc-url", () -> "jdbc:sqlite:" + dir.resolve("mcu.db"));
        registry.add("spring.datasource.secondary.jdbc-url", () -> "jdbc:sqlite:" + dir.resolve("mcu_log.db"));
    }

    protected DeviceStandIn.Device device(int i) {
        // Throws IndexOutOfBoundsException for an index past the device list.
        return standin.devices.get(i);
    }

    /** GETs url once a second until the answer passes, for at most two minutes. */
    protected Map<String, Object> poll(String url, Predicate<Map<String, Object>> done) throws InterruptedException {
        Map<String, Object> answer = get(url);
        // At most 121 GETs: one first, then up to 120 more one second apart. The last answer is
        // returned even if done never passed, so callers must assert on it.
        for (int i = 0; i < 120 && !done.test(answer); i++) {
            Thread.sleep(1000);
            answer = get(url);
        }
        return answer;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> post(String url, Object body) {
        return http.postForObject(url, body, Map.class);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> get(String url) {
        return http.getForObject(url, Map.class);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> put(String url, Object body) {
        // Uses exchange because TestRestTemplate.put returns no body, and the tests need the
        // answer map.
        return http.exchange(url, HttpMethod.PUT, new HttpEntity<>(body), Map.class).getBody();
    }
}
