/*
 * End-to-end tests of firmware and configuration uploads. v1 jobs post account, password, file
 * URLs and tasks, and the service downloads the files from an HTTP server this class starts. v2
 * jobs send the file itself plus a conte field whose tasks carry the stored encrypted password and
 * iv. Each job returns a tracecode. codes polls until the job is finished and maps each task's IP
 * to its code, and the tests then check firmware, files in the device home and the action log.
 */
package com.selletra.mcu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import standin.DeviceStandIn.Device;

class UploadTest extends ServiceTestBase {

    static HttpServer files;

    /** The local HTTP server that the v1 jobs download their files from; it has no file named "missing". */
    @BeforeAll
    static void serve_files() throws Exception {
        // Port 0 lets the system choose a free port, and url reads it back.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            // The body is "content of " plus the path, the same text v2 uploads carry. Any path
            // containing missing answers 404 with that body.
            byte[] body = ("content of " + exchange.getRequestURI().getPath()).getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
    }

    @AfterAll
    static void stop_serving() {
        files.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + "/" + name;
    }

    private void protocol(String protocol) {
        put("/api/v1/settings/transferprotocol", Map.of("transferprotocol", protocol));
    }

    /** A v2 task: the password AES-encrypted with an iv, as the service gives them back for stored credentials. */
    private Map<String, String> task(Device d, String password) {
        // Stores the device first so the service can return the encrypted form and iv. A wrong
        // password given here is stored and sent encrypted.
        post("/api/v1/devices", Map.of("ip", d.ip, "mac", d.mac, "account", d.account, "password", password, "canconn", true));
        Map<?, ?> secret = (Map<?, ?>) get("/api/v1/devices/secret/" + d.mac).get("secretpair");
        return Map.of("ip", d.ip, "mac", d.mac, "account", d.account, "iv", (String) secret.get("iv"),
                "password", (String) secret.get("passwd_enced"), "fwversion", d.fw);
    }

    private Map<String, Object> v2(String job, String file_name, List<Map<String, String>> tasks) throws Exception {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The overridden filename makes this part go out as an uploaded file with the name the job
        // sees.
        form.add("files", new ByteArrayResource(("content of " + file_name).getBytes()) {
            @Override
            public String getFilename() {
                return file_name;
            }
        });
        // The tasks travel as a JSON string inside the conte form field.
        form.add("conte", new ObjectMapper().writeValueAsString(Map.of("tasks", tasks)));
        return post("/api/v2/" + job, form);
    }

    /**
     * With no file_urls arguments, fileurls is sent as an empty list.
     */
    private Map<String, Object> v1(String job, Device d, String password, String... file_urls) {
        return post("/api/v1/" + job, Map.of("account", d.account, "password", password, "fileurls", List.of(file_urls),
                "tasks", List.of(Map.of("ip", d.ip, "mac", d.mac))));
    }

    /** Waits for the contract to finish, then answers each task's code by IP. */
    private Map<String, String> codes(String api, String uid) throws InterruptedException {
        Map<String, Object> lean = poll(api + "?mode=lean&uid=" + uid, r -> "finished".equals(r.get("status")));
        // Asserting finished makes a job that never ends fail after poll's two minutes instead of
        // yielding partial codes.
        assertEquals("finished", lean.get("status"));
        Map<String, String> codes = new java.util.HashMap<>();
        for (Object t : (List<?>) get(api + "?mode=verbose&uid=" + uid).get("results")) {
            // The codes are keyed by IP, so two tasks with the same IP would keep only the last
            // code.
            codes.put((String) ((Map<?, ?>) t).get("ip"), (String) ((Map<?, ?>) t).get("code"));
        }
        return codes;
    }

    private String code_of_latest_action(Device d) {
        return (String) ((Map<?, ?>) get("/api/v1/taskresult/" + d.mac).get("result")).get("reasoningcode");
    }

    @Test
    void v2_firmware_upgrade_of_two_devices_over_hybrid_ends_finished_and_they_report_the_new_version() throws Exception {
        protocol("hybrid");
        String uid = (String) v2("fwup", "fw_210_x.bin", List.of(task(device(0), device(0).password), task(device(1), device(1).password))).get("tracecode");
        assertEquals(Map.of(device(0).ip, "101", device(1).ip, "101"), codes("/api/v2/fwup", uid));
        for (Device d : List.of(device(0), device(1))) {
            assertEquals("2.1.0.0", d.fw);
            assertTrue(Files.exists(d.home.resolve("fw_210_x.bin")));
            assertEquals("105", code_of_latest_action(d));
        }
        // Finds this contract's log entry; its second data item holds the totals message.
        Map<?, ?> contract = ((List<?>) get("/api/v1/logs/contracts").get("results")).stream().map(c -> (Map<?, ?>) c)
                .filter(c -> uid.equals(c.get("contract"))).findFirst().get();
        assertEquals("total: 2, success: 2, failed: 0", ((Map<?, ?>) ((List<?>) contract.get("data")).get(1)).get("msg"));
        assertEquals(2, ((List<?>) get("/api/v1/logs/tasks/" + uid).get("results")).size());
    }

    @Test
    void v1_firmware_upgrade_by_url_over_ftp_takes_the_version_from_the_file_name() throws Exception {
        protocol("ftp");
        String uid = (String) v1("fwup", device(2), device(2).password, url("fw_220_y.bin")).get("tracecode");
        assertEquals("101", codes("/api/v1/fwup", uid).get(device(2).ip));
        assertEquals("2.2.0.0", device(2).fw);
        assertEquals("103", code_of_latest_action(device(2)));
        // With no file URLs the status is available, and the job is still waited on before the
        // test ends.
        Map<String, Object> no_files = v1("fwup", device(2), device(2).password);
        assertEquals("available", no_files.get("status"));
        codes("/api/v1/fwup", (String) no_files.get("tracecode"));
    }

    @Test
    void configuration_uploads_reach_the_device_over_scp_by_url_and_by_upload() throws Exception {
        protocol("scp");
        String uid = (String) v1("confup", device(3), device(3).password, url("settings_v1.conf")).get("tracecode");
        assertEquals("101", codes("/api/v1/confup", uid).get(device(3).ip));
        assertEquals("104", code_of_latest_action(device(3)));
        // The same device again, this time over v2 with the file uploaded; both files must then be
        // in its home.
        uid = (String) v2("confup", "settings_v2.conf", List.of(task(device(3), device(3).password))).get("tracecode");
        assertEquals("101", codes("/api/v2/confup", uid).get(device(3).ip));
        assertTrue(Files.exists(device(3).home.resolve("settings_v1.conf")));
        assertTrue(Files.exists(device(3).home.resolve("settings_v2.conf")));
    }

    @Test
    void a_wrong_device_password_fails_the_task_with_its_code() throws Exception {
        protocol("scp");
        // Over scp the wrong password yields "024" and over ftp "002", the same codes the two
        // reachability probes give for a failed login.
        String uid = (String) v2("confup", "settings.conf", List.of(task(device(4), "wrong"))).get("tracecode");
        assertEquals("024", codes("/api/v2/confup", uid).get(device(4).ip));
        protocol("ftp");
        uid = (String) v1("confup", device(4), "wrong", url("settings.conf")).get("tracecode");
        assertEquals("002", codes("/api/v1/confup", uid).get(device(4).ip));
    }

    @Test
    void a_transfer_the_device_refuses_fails_the_task() throws Exception {
        // A directory where the file would go is how this test makes the device refuse the
        // transfer. scp then ends with "022" and ftp with "005".
        Files.createDirectories(device(4).home.resolve("refused.conf"));
        protocol("scp");
        String uid = (String) v2("confup", "refused.conf", List.of(task(device(4), device(4).password))).get("tracecode");
        assertEquals("022", codes("/api/v2/confup", uid).get(device(4).ip));
        protocol("ftp");
        uid = (String) v1("confup", device(4), device(4).password, url("refused.conf")).get("tracecode");
        assertEquals("005", codes("/api/v1/confup", uid).get(device(4).ip));
    }

    @Test
    void a_v2_request_whose_content_is_not_json_is_refused() {
        for (String job : List.of("fwup", "confup")) {
            LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            form.add("files", new ByteArrayResource("content".getBytes()) {
                @Override
                public String getFilename() {
                    return "fw_210_x.bin";
                }
            });
            // Text in conte that is not valid JSON makes both jobs answer failed.
            form.add("conte", "{tasks");
            assertEquals("failed", post("/api/v2/" + job, form).get("status"));
        }
    }

    @Test
    void a_file_that_cannot_be_downloaded_is_refused() {
        // Three download failures: port 1, where the file server is not running, a 404 from that
        // server, and a string that is not a URL. Each is refused at request time with
        // downloaderror.
        Map<String, Object> r = v1("fwup", device(4), device(4).password, "http://127.0.0.1:1/missing.bin");
        assertEquals("downloaderror", r.get("status"));
        assertEquals("downloaderror", v1("fwup", device(4), device(4).password, url("missing.bin")).get("status"));
        assertEquals("downloaderror", v1("fwup", device(4), device(4).password, "not a url").get("status"));
    }

    @Test
    void a_firmware_file_whose_version_the_device_does_not_report_fails_with_023() throws Exception {
        protocol("ftp");
        // For device(5) and firmware.bin the task ends with "023".
        String uid = (String) v1("fwup", device(5), device(5).password, url("firmware.bin")).get("tracecode");
        assertEquals("023", codes("/api/v1/fwup", uid).get(device(5).ip));
    }

    @Test
    void stop_through_put_cancels_the_tasks_not_yet_started() throws Exception {
        protocol("ftp");
        List<Map<String, String>> tasks = new ArrayList<>();
        // Tasks for every device keep the job running long enough for the stop to arrive. Tasks
        // not yet started get "010", and a second stop fails.
        for (Device d : standin.devices) {
            tasks.add(task(d, d.password));
        }
        String uid = (String) v2("confup", "settings.conf", tasks).get("tracecode");
        assertEquals("success", put("/api/v2/confup", Map.of("uid", uid, "action", "stop")).get("status"));
        assertTrue(codes("/api/v2/confup", uid).containsValue("010"));
        assertEquals("failed", put("/api/v2/confup", Map.of("uid", uid, "action", "stop")).get("status"));
    }
}
