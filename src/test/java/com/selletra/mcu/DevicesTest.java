/*
 * End-to-end tests of device management: CSV import, listing, deletion, stored credentials,
 * connection tests over each transfer protocol, command dispatch, version lookup and the scheduled
 * action-log trim. csv, macs and cmd wrap the REST calls. Tests that change the transfer protocol
 * or the scheduler cap set them back afterwards, since the database and beans are shared by every
 * test class.
 */
package com.selletra.mcu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import com.selletra.mcu.core.persist.MCULogDBHelper;
import com.selletra.mcu.core.scheduler.LogFittingScheduler;

import standin.DeviceStandIn.Device;

class DevicesTest extends ServiceTestBase {

    /**
     * The rows in these tests leave Version and the five fields from Time to Location empty, and
     * put the device type number first.
     */
    static final String HEAD = "Deivce Type,MAC Address,Version,Account,IP Address,DHCP,Time,Result,Up Time,Name,Location,Subnet Mask,Gateway\n";

    @Autowired
    private LogFittingScheduler scheduler;

    @Autowired
    private MCULogDBHelper log_helper;

    /**
     * getFilename is overridden because a ByteArrayResource without a filename is not written as a
     * file part of the multipart form.
     */
    private Map<String, Object> csv(String rows) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource((HEAD + rows).getBytes()) {
            @Override
            public String getFilename() {
                return "devices.csv";
            }
        });
        return post("/api/v1/ndimport", form);
    }

    private List<String> macs() {
        return ((List<?>) get("/api/v1/devices").get("results")).stream().map(d -> (String) ((Map<?, ?>) d).get("mac"))
                .collect(Collectors.toList());
    }

    private Map<String, Object> cmd(String cmd, Device d, String password) {
        return put("/api/v1/devices", Map.of("cmd", cmd, "ip", d.ip, "mac", d.mac, "acc", d.account, "passwd", password,
                "connectionstatus", true));
    }

    @Test
    void imported_devices_are_listed_without_firmware_and_a_deleted_one_is_gone() {
        assertEquals("success", csv("1,00:0C:15:C0:02:01,,admin,127.0.0.21,false,,,,,,255.0.0.0,127.0.0.1\n"
                + "0,00:0C:15:C0:02:02,,admin,127.0.0.22,true,,,,,,255.0.0.0,127.0.0.1\n").get("status"));
        assertTrue(macs().containsAll(List.of("00:0C:15:C0:02:01", "00:0C:15:C0:02:02")));
        // A device that was only imported, never searched, has no firmware version, so the lookup
        // fails.
        assertEquals("failed", get("/api/v1/devices/fwversion/00:0C:15:C0:02:01").get("status"));
        assertEquals("success", http.exchange("/api/v1/devices/00:0C:15:C0:02:02", org.springframework.http.HttpMethod.DELETE,
                null, Map.class).getBody().get("status"));
        assertFalse(macs().contains("00:0C:15:C0:02:02"));
        // The action log still holds the import for the device that was not deleted.
        assertEquals("imported", ((Map<?, ?>) get("/api/v1/taskresult/00:0C:15:C0:02:01").get("result")).get("action"));
    }

    @Test
    void a_csv_with_a_bad_row_is_refused_whole() {
        // The x in the type column fails the whole file, so the valid first row is not kept
        // either.
        assertEquals("failed", csv("1,00:0C:15:C0:03:01,,admin,127.0.0.31,false,,,,,,255.0.0.0,127.0.0.1\n"
                + "x,00:0C:15:C0:03:02,,admin,127.0.0.32,false,,,,,,255.0.0.0,127.0.0.1\n").get("status"));
        assertFalse(macs().contains("00:0C:15:C0:03:01"));
    }

    @Test
    void added_credentials_are_returned_decrypted_and_pass_apply_test_conn() {
        Device d = device(0);
        post("/api/v1/devices", Map.of("ip", d.ip, "mac", d.mac, "account", d.account, "password", d.password, "canconn", true));
        assertEquals(d.account, ((Map<?, ?>) get("/api/v1/devices/secret/" + d.mac).get("secretpair")).get("acc"));
        // apply_test_conn gets only ip and mac, so it must work from the credentials stored by the
        // POST above.
        assertEquals("success", put("/api/v1/devices", Map.of("cmd", "apply_test_conn", "ip", d.ip, "mac", d.mac)).get("status"));
        assertTrue(((List<?>) get("/api/v1/logs/actions").get("results")).stream().map(l -> (Map<?, ?>) l)
                .anyMatch(l -> d.mac.equals(l.get("mac")) && "added".equals(l.get("action"))));
    }

    @Test
    void connection_tests_log_in_over_each_protocol_and_a_wrong_password_fails_with_its_code() {
        Device d = device(1);
        // Each protocol is tried with the right password and then a wrong one.
        for (String protocol : List.of("ftp", "scp", "hybrid")) {
            put("/api/v1/settings/transferprotocol", Map.of("transferprotocol", protocol));
            assertEquals("success", cmd("dry_run_test_conn", d, d.password).get("status"), protocol);
            assertEquals("failed", cmd("dry_run_test_conn", d, "wrong").get("status"), protocol);
        }
        put("/api/v1/settings/transferprotocol", Map.of("transferprotocol", "scp"));
        // Stores the wrong password without testing it. The next apply_test_conn, given only ip
        // and mac, fails, and the action log records "024", the code device_is_alive_scp gives a
        // failed login.
        assertEquals("success", cmd("submit_without_dry_run", d, "wrong").get("status"));
        assertEquals("failed", put("/api/v1/devices", Map.of("cmd", "apply_test_conn", "ip", d.ip, "mac", d.mac)).get("status"));
        assertEquals("024", ((Map<?, ?>) get("/api/v1/taskresult/" + d.mac).get("result")).get("reasoningcode"));
        // Stores the right password again, since device(1) is also used by other tests; hybrid is
        // restored on the next line.
        assertEquals("success", cmd("submit_after_dry_run", d, d.password).get("status"));
        put("/api/v1/settings/transferprotocol", Map.of("transferprotocol", "hybrid"));
    }

    @Test
    void dry_run_with_query_answers_a_query_tracecode_and_an_unknown_cmd_fails() {
        Device d = device(1);
        // This cmd also returns a tracecode that the query endpoint accepts. An unknown cmd such
        // as reboot fails.
        Map<String, Object> r = cmd("dry_run_test_conn_with_ndquery", d, d.password);
        assertEquals("success", r.get("status"));
        assertNotNull(get("/api/v1/ndquery?uid=" + r.get("tracecode")).get("result"));
        assertEquals("failed", cmd("reboot", d, d.password).get("status"));
    }

    @Test
    void versions_answer_the_latest_only() {
        assertEquals("1.0.0", get("/api/v1/versions?which=latest").get("version"));
        assertEquals("failed", get("/api/v1/versions?which=first").get("status"));
    }

    @Test
    void the_scheduled_trim_keeps_the_newest_entries_up_to_the_cap() {
        // Writes five entries whose codes run from "001" to "005" in that order.
        for (int i = 1; i <= 5; i++) {
            log_helper.keep_action_log("00:0C:15:C0:04:01", "127.0.0.41", "", "00" + i, "q");
        }
        // The cap is lowered to 3 only for this one call and set back to 1000 right after, since
        // the scheduler bean is shared. Of the five entries, only "003" to "005" remain.
        ReflectionTestUtils.setField(scheduler, "limit_size", 3);
        scheduler.fittingLogAmount();
        ReflectionTestUtils.setField(scheduler, "limit_size", 1000);
        List<Object> left = ((List<?>) get("/api/v1/logs/actions").get("results")).stream().map(l -> (Map<?, ?>) l)
                .filter(l -> "00:0C:15:C0:04:01".equals(l.get("mac"))).map(l -> l.get("reasoningcode")).collect(Collectors.toList());
        assertEquals(List.of("003", "004", "005"), left);
    }
}
