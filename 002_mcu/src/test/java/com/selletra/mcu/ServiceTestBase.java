package com.selletra.mcu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the service once, on fresh database files, for every test class that extends this.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {

    static Path dir;

    @Autowired
    protected TestRestTemplate http;

    @DynamicPropertySource
    static void databases(DynamicPropertyRegistry registry) throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("mcu");
        }
        registry.add("spring.datasource.primary.jdbc-url", () -> "jdbc:sqlite:" + dir.resolve("mcu.db"));
        registry.add("spring.datasource.secondary.jdbc-url", () -> "jdbc:sqlite:" + dir.resolve("mcu_log.db"));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> get(String url) {
        return http.getForObject(url, Map.class);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> put(String url, Object body) {
        return http.exchange(url, HttpMethod.PUT, new HttpEntity<>(body), Map.class).getBody();
    }
}
