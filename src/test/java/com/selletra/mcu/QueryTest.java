/*
 * End-to-end tests of single and group device queries. A POST starts a query and returns a
 * tracecode, and the result is then read by that code. The tests cover the range and local search
 * types, a target that does not answer, and the occupied state while a group query runs.
 */
package com.selletra.mcu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryTest extends ServiceTestBase {

    /**
     * The search type is put first so the query that follows runs under it.
     */
    private String query(String type, String ip, String mac) {
        put("/api/v1/settings/searchtype", Map.of("type", type));
        return (String) post("/api/v1/ndquery", Map.of("ip", ip, "mac", mac)).get("tracecode");
    }

    private Map<?, ?> result(String url) {
        return (Map<?, ?>) get(url).get("result");
    }

    @Test
    void query_answers_the_device_fields_and_v2_picks_it_by_mac_or_ip() {
        String uid = query("range", device(0).ip, device(0).mac);
        Map<?, ?> r = result("/api/v1/ndquery?uid=" + uid);
        assertEquals(device(0).mac, r.get("mac"));
        assertEquals(device(0).fw, r.get("fwversion"));
        assertEquals(device(0).netmask, r.get("netmask"));
        assertEquals(device(0).gateway, r.get("gateway"));
        assertEquals(device(0).ip, result("/api/v2/ndquery?uid=" + uid + "&mac=" + device(0).mac + "&ip=0.0.0.0").get("ip"));
        assertEquals(device(0).mac, result("/api/v2/ndquery?uid=" + uid + "&mac=ffffffffffff&ip=" + device(0).ip).get("mac"));
    }

    @Test
    void broadcast_query_finds_the_device_when_the_search_type_is_local() {
        assertEquals(device(1).mac, result("/api/v1/ndquery?uid=" + query("local", device(1).ip, device(1).mac)).get("mac"));
    }

    @Test
    void query_where_no_device_answers_fails() {
        String uid = query("range", "127.0.0.9", "00:0C:15:C0:01:09");
        assertEquals("failed", get("/api/v1/ndquery?uid=" + uid).get("status"));
        assertNull(get("/api/v1/ndquery?uid=" + uid).get("result"));
    }

    @Test
    void group_query_returns_the_answering_devices_refuses_a_second_and_tests_stored_credentials() throws InterruptedException {
        // canconn starts false; the poll below waits until the group query's credential test turns
        // it true.
        post("/api/v1/devices", Map.of("ip", device(0).ip, "mac", device(0).mac, "account", device(0).account,
                "password", device(0).password, "canconn", false));
        put("/api/v1/settings/searchtype", Map.of("type", "range"));
        List<Map<String, String>> targets = List.of(Map.of("ip", device(0).ip), Map.of("ip", device(1).ip), Map.of("ip", "127.0.0.9"));
        String uid = (String) post("/api/v1/ndgroupquery", Map.of("targets", targets, "isTryToDeleteOfflineDevice", false)).get("tracecode");
        assertEquals(false, http.getForObject("/api/v1/ndgroupquery/availability", Boolean.class));
        // A second group query while the first is still running is refused with detail occupied.
        assertEquals("occupied", post("/api/v1/ndgroupquery", Map.of("targets", targets.subList(0, 1), "isTryToDeleteOfflineDevice", false)).get("detail"));
        Map<String, Object> r = poll("/api/v1/ndgroupquery?uid=" + uid, a -> "success".equals(a.get("status")));
        assertEquals(2, ((List<?>) r.get("results")).size());
        poll("/api/v1/devices", a -> canconn(a, device(0).mac));
        assertEquals(true, canconn(get("/api/v1/devices"), device(0).mac));
    }

    private static boolean canconn(Map<String, Object> devices, String mac) {
        return ((List<?>) devices.get("results")).stream().map(d -> (Map<?, ?>) d)
                .anyMatch(d -> mac.equals(d.get("mac")) && Boolean.TRUE.equals(d.get("canconn")));
    }
}
