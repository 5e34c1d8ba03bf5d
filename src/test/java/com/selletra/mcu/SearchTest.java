/*
 * End-to-end tests of device search in range, local and multi-range hybrid modes. Each search is
 * polled in lean mode until finished and then read in detail mode. found maps each result's MAC to
 * its firmware version; Collectors.toMap throws IllegalStateException if a MAC appears twice.
 */
package com.selletra.mcu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SearchTest extends ServiceTestBase {

    private Map<String, Object> search(String type, String url, Object body) throws InterruptedException {
        put("/api/v1/settings/searchtype", Map.of("type", type));
        assertEquals("success", post(url, body).get("status"));
        poll("/api/v1/ndsearch?mode=lean", r -> "finished".equals(r.get("status")));
        return get("/api/v1/ndsearch?mode=detail");
    }

    private static Map<String, String> found(Map<String, Object> detail) {
        return ((List<?>) detail.get("results")).stream().map(r -> (Map<?, ?>) r)
                .collect(Collectors.toMap(r -> (String) r.get("mac"), r -> (String) r.get("fwversion")));
    }

    @Test
    void range_search_finds_the_devices_with_their_firmware() throws InterruptedException {
        Map<String, String> found = found(search("range", "/api/v1/ndsearch",
                Map.of("start", "127.0.0.1", "end", "127.0.0.5", "mode", "range")));
        assertEquals(device(0).fw, found.get(device(0).mac));
        assertEquals(device(1).fw, found.get(device(1).mac));
        // After a range search, the firmware lookup by MAC returns the version the search found.
        assertEquals(device(0).fw, get("/api/v1/devices/fwversion/" + device(0).mac).get("fwversion"));
    }

    @Test
    void local_search_finds_the_devices_by_broadcast() throws InterruptedException {
        // device(0) is deleted first, and the local search must still report it.
        http.delete("/api/v1/devices/" + device(0).mac);
        Map<String, String> found = found(search("local", "/api/v1/ndsearch", Map.of("start", "", "end", "", "mode", "local")));
        assertTrue(found.containsKey(device(0).mac));
        assertTrue(found.containsKey(device(1).mac));
    }

    @Test
    void multirange_hybrid_search_covers_every_range_and_a_second_search_is_occupied() throws InterruptedException {
        put("/api/v1/settings/searchtype", Map.of("type", "hybrid"));
        Map<String, Object> body = Map.of("mode", "hybrid", "ranges", List.of(
                Map.of("start", "127.0.0.1", "end", "127.0.0.2"), Map.of("start", "127.0.0.3", "end", "127.0.0.4")));
        assertEquals("success", post("/api/v1/multiplendsearch", body).get("status"));
        // While the multi-range search runs, a single-range search is refused as occupied and the
        // partial view reports processing.
        assertEquals("occupied", post("/api/v1/ndsearch", Map.of("start", "127.0.0.1", "end", "127.0.0.5", "mode", "range")).get("detail"));
        Map<String, Object> partial = get("/api/v1/ndsearch?mode=partial");
        assertEquals("processing", partial.get("status"));
        poll("/api/v1/ndsearch?mode=lean", r -> "finished".equals(r.get("status")));
        Map<String, String> found = found(get("/api/v1/ndsearch?mode=detail"));
        assertTrue(found.containsKey(device(0).mac) && found.containsKey(device(1).mac));
    }
}
