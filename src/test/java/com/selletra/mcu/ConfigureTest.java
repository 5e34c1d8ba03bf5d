/*
 * End-to-end tests of device configuration. Each test sets the search type, posts a configure
 * request for a device, and polls the lean view until it reports finished. It then checks the
 * success or failure count, the done flag, the verbose code and the device's own fields. Every
 * config entry has an empty newip and DHCP off, so only the netmask and gateway are asked to
 * change.
 */
package com.selletra.mcu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.DeviceStandIn.Device;

class ConfigureTest extends ServiceTestBase {

    /**
     * The outer map is a mutable HashMap so a caller can add the iv key. The single config entry
     * inside stays immutable.
     */
    private Map<String, Object> request(Device d, String password, String netmask, String gateway) {
        Map<String, Object> config = Map.of("ip", d.ip, "mac", d.mac, "newip", "", "netmask", netmask,
                "gateway", gateway, "usedhcp", false);
        Map<String, Object> body = new HashMap<>(Map.of("account", d.account, "password", password, "configs", List.of(config)));
        return body;
    }

    /**
     * Polls for at most two minutes and returns the trace code even if the status never reached
     * finished. Callers then assert the outcome themselves.
     */
    private String configure(String type, Map<String, Object> body) throws InterruptedException {
        put("/api/v1/settings/searchtype", Map.of("type", type));
        String uid = (String) post("/api/v1/ndconfig", body).get("tracecode");
        poll("/api/v1/ndconfig?mode=lean&uid=" + uid, r -> "finished".equals(r.get("status")));
        return uid;
    }

    /**
     * Every request here carries one config, so index 0 is that device's entry.
     */
    private Map<?, ?> lean(String uid) {
        return (Map<?, ?>) ((List<?>) get("/api/v1/ndconfig?mode=lean&uid=" + uid).get("results")).get(0);
    }

    @Test
    void configure_changes_the_device_and_a_new_query_reports_it() throws InterruptedException {
        Device d = device(1);
        String uid = configure("range", request(d, d.password, "255.255.0.0", "127.0.0.254"));
        assertEquals(1, lean(uid).get("success"));
        assertEquals(true, http.getForObject("/api/v1/ndconfig/done?uid=" + uid, Boolean.class));
        assertEquals("101", ((Map<?, ?>) ((List<?>) get("/api/v1/ndconfig?mode=verbose&uid=" + uid).get("results")).get(0)).get("code"));
        // A fresh query, not the configure result, has to report the new netmask and gateway.
        String q = (String) post("/api/v1/ndquery", Map.of("ip", d.ip, "mac", d.mac)).get("tracecode");
        Map<?, ?> r = (Map<?, ?>) get("/api/v1/ndquery?uid=" + q).get("result");
        assertEquals("255.255.0.0", r.get("netmask"));
        assertEquals("127.0.0.254", r.get("gateway"));
    }

    @Test
    void a_wrong_password_fails_and_leaves_the_device_unchanged() throws InterruptedException {
        Device d = device(1);
        String gateway = d.gateway;
        String uid = configure("range", request(d, "wrong", "255.255.255.0", "127.0.0.9"));
        assertEquals(1, lean(uid).get("failed"));
        assertEquals(false, http.getForObject("/api/v1/ndconfig/done?uid=" + uid, Boolean.class));
        assertEquals("001", ((Map<?, ?>) ((List<?>) get("/api/v1/ndconfig?mode=verbose&uid=" + uid).get("results")).get(0)).get("code"));
        // d is read again after the job, just as the iv test reads d.netmask to see its change, so
        // an equal gateway means none was applied.
        assertEquals(gateway, d.gateway);
    }

    @Test
    void a_device_that_does_not_answer_fails_and_a_request_without_configs_is_refused() throws InterruptedException {
        Map<String, Object> config = Map.of("ip", "127.0.0.9", "mac", "00:0C:15:C0:01:09", "newip", "", "netmask", "255.0.0.0",
                "gateway", "127.0.0.1", "usedhcp", false);
        String uid = configure("range", new HashMap<>(Map.of("account", "admin", "password", "secret1", "configs", List.of(config))));
        assertEquals(1, lean(uid).get("failed"));
        assertEquals(false, http.getForObject("/api/v1/ndconfig/done?uid=" + uid, Boolean.class));
        // A request with an empty configs list is refused at once. Availability then reads true
        // because the first job has finished.
        assertEquals("failed", post("/api/v1/ndconfig", Map.of("account", "admin", "password", "secret1", "configs", List.of())).get("status"));
        assertEquals(true, http.getForObject("/api/v1/ndconfig/availability", Boolean.class));
    }

    @Test
    void the_iv_form_of_the_password_works_by_broadcast_and_a_second_configure_is_refused() throws InterruptedException {
        Device d = device(0);
        post("/api/v1/devices", Map.of("ip", d.ip, "mac", d.mac, "account", d.account, "password", d.password, "canconn", true));
        Map<?, ?> stored = (Map<?, ?>) get("/api/v1/devices/secret/" + d.mac).get("secretpair");
        // Sends the encrypted password and its iv exactly as /api/v1/devices/secret returned them
        // after the device was stored.
        Map<String, Object> body = request(d, (String) stored.get("passwd_enced"), "255.255.255.0", "127.0.0.1");
        body.put("iv", stored.get("iv"));
        put("/api/v1/settings/searchtype", Map.of("type", "local"));
        String uid = (String) post("/api/v1/ndconfig", body).get("tracecode");
        // These checks run right after posting, before any polling. While the first job runs,
        // availability is false and a second post gets status failed with an empty tracecode.
        assertEquals(false, http.getForObject("/api/v1/ndconfig/availability", Boolean.class));
        Map<String, Object> second = post("/api/v1/ndconfig", body);
        assertEquals("failed", second.get("status"));
        assertEquals("", second.get("tracecode"));
        poll("/api/v1/ndconfig?mode=lean&uid=" + uid, r -> "finished".equals(r.get("status")));
        assertEquals(1, lean(uid).get("success"));
        assertEquals("255.255.255.0", d.netmask);
    }
}
