/*
 * End-to-end tests of the settings endpoints: seeded values are read, a searchtype PUT is read
 * back, and a multiple-ranges PUT replaces the stored list.
 */
package com.selletra.mcu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SettingsTest extends ServiceTestBase {

    @Test
    void gets_answer_the_seeded_settings() {
        assertEquals("success", get("/api/v1/settings/tzoffset").get("status"));
        // These exact numbers fail if another test class changes the timeouts before this one
        // runs.
        assertEquals(6, get("/api/v1/settings/timeout").get("searchtimeoutenmval"));
        assertEquals("success", get("/api/v1/settings/transferprotocol").get("status"));
        assertEquals(5, get("/api/v1/settings/protocoltimeout").get("protocoltimeoutval"));
        assertEquals(1, ((List<?>) get("/api/v1/settings/range").get("ranges")).size());
    }

    @Test
    void a_put_is_read_back_by_the_next_get() {
        String type = (String) get("/api/v1/settings/searchtype").get("searchtype");
        assertEquals("success", put("/api/v1/settings/searchtype", Map.of("type", "hybrid")).get("status"));
        assertEquals("hybrid", get("/api/v1/settings/searchtype").get("searchtype"));
        // Puts the earlier search type back, because the setting is shared with the other test
        // classes.
        put("/api/v1/settings/searchtype", Map.of("type", type));
    }

    @Test
    void multiple_ranges_replace_the_stored_ranges() {
        put("/api/v1/settings/multipleranges", Map.of("ranges", List.of(
                Map.of("start", "127.0.0.1", "end", "127.0.0.3"), Map.of("start", "127.0.0.4", "end", "127.0.0.9"))));
        List<?> ranges = (List<?>) get("/api/v1/settings/multiplerange").get("ranges");
        assertEquals(2, ranges.size());
        assertEquals("127.0.0.4", ((Map<?, ?>) ranges.get(1)).get("start"));
    }
}
