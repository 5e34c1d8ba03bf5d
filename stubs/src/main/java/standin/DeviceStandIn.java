// A stand-in for the networked PDU devices, not a device (see the class comment below).
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.scp.common.ScpTransferEventListener;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * A stand-in for the networked PDU devices, not a device. It simulates the devices listed in a
 * file, each on its own loopback address, so that the service's own code can run on this machine:
 * it answers PDNC query and configure packets on UDP port 53566 (unicast, and broadcasts to
 * 127.255.255.255), and takes files over FTP (port 21) and SCP (port 22) with each device's account
 * and password. A received file whose name carries a version (fw_210_x.bin) becomes the firmware
 * version the device reports afterwards.
 *
 * Query replies are signed with the key that the service's PdncExplorer passes to its parser; the
 * stand-in reads that key from the service's source file rather than holding a copy of it.
 */
public class DeviceStandIn {

    static final int PORT = 53566;
    static final String BROADCAST = "127.255.255.255";
    static final Path KEY_SOURCE = Paths.get("src/main/java/com/selletra/mcu/core/PdncExplorer.java");
    static final Pattern FW_NAME = Pattern.compile("^[^_]*_(\\d)(\\d)(\\d)");

    /** One simulated device and what it reports. */
    public static class Device {
        public volatile String ip;
        public String mac, netmask, gateway, account, password, name, location, contact;
        public volatile String fw;
        public boolean dhcp;
        public Path home;
        int boots = 1;
        final long started = System.currentTimeMillis();
        DatagramSocket socket;
        FtpServer ftp;
        SshServer ssh;
    }

    public final List<Device> devices = new ArrayList<>();
    private final byte[] query_key;
    private final Path files_dir;
    private final SecureRandom random = new SecureRandom();
    private DatagramSocket broadcast_socket;
    private volatile boolean running = true;

    public DeviceStandIn(Path devices_file, Path files_dir) throws IOException {
        this.files_dir = files_dir;
        Matcher m = Pattern.compile("parse\\(response, \"([^\"]+)\"").matcher(Files.readString(KEY_SOURCE));
        if (!m.find()) {
            throw new IOException("no query key in " + KEY_SOURCE);
        }
        query_key = m.group(1).getBytes();
        for (String line : Files.readAllLines(devices_file)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            Device d = new Device();
            d.ip = f[0]; d.mac = f[1].toUpperCase(); d.fw = f[2]; d.netmask = f[3]; d.gateway = f[4];
            d.dhcp = f[5].equals("1"); d.account = f[6]; d.password = f[7];
            d.name = f[8]; d.location = f[9]; d.contact = f[10];
            devices.add(d);
        }
    }

    public void start() throws Exception {
        for (Device d : devices) {
            bind(d);
        }
        broadcast_socket = udp(BROADCAST);
        listen(broadcast_socket, null);
    }

    public void stop() {
        running = false;
        broadcast_socket.close();
        for (Device d : devices) {
            unbind(d);
        }
    }

    /** Opens the device's UDP, FTP and SSH services on its address. */
    void bind(Device d) throws Exception {
        d.home = files_dir.resolve(d.ip);
        Files.createDirectories(d.home);
        d.socket = udp(d.ip);
        listen(d.socket, d);
        d.ftp = ftp(d);
        d.ftp.start();
        d.ssh = ssh(d);
        d.ssh.start();
    }

    void unbind(Device d) {
        d.socket.close();
        d.ftp.stop();
        try {
            d.ssh.stop(true);
        } catch (IOException e) {
        }
    }

    static DatagramSocket udp(String ip) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.setBroadcast(true);
        s.bind(new InetSocketAddress(ip, PORT));
        return s;
    }

    /** Answers what comes to one socket: a device's own, or, with no device, the broadcast one. */
    void listen(DatagramSocket s, Device own) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1500];
            while (running && !s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (IOException e) {
                    continue;
                }
                byte[] req = Arrays.copyOf(p.getData(), p.getLength());
                if (own != null) {
                    handle(own, req, p.getAddress(), false);
                } else {
                    for (Device d : devices) {
                        handle(d, req, p.getAddress(), true);
                    }
                }
            }
        }, "standin-udp-" + s.getLocalAddress().getHostAddress());
        t.setDaemon(true);
        t.start();
    }

    synchronized void handle(Device d, byte[] req, InetAddress from, boolean broadcast) {
        byte[] reply = null;
        boolean moved = false;
        if (req.length == 3 && req[0] == 0x11 && (req[1] ^ req[2]) == 0) {
            reply = query_reply(d);
        } else if (req.length == 67 && req[0] == 0x51 && req[2] == 0x20) {
            byte[] body = unxor(req, 43, req[1]);
            String mac = hex(body, 44, 6, ":");
            if (broadcast && !mac.equals(d.mac)) {
                return;
            }
            String old_ip = d.ip;
            int code = configure(d, req, body);
            reply = code == 3 ? new byte[] { 0x11, req[1], (byte) (0xA1 ^ req[1]), (byte) (3 ^ req[1]) } : config_reply(d, code);
            moved = !old_ip.equals(d.ip);
        }
        if (reply == null) {
            return;
        }
        try {
            d.socket.send(new DatagramPacket(reply, reply.length, new InetSocketAddress(from, PORT)));
        } catch (IOException e) {
            System.err.println("stand-in " + d.ip + ": " + e);
        }
        if (moved) {
            move(d);
        }
    }

    /** Applies a configure packet; answers the device's result code (0 success). */
    int configure(Device d, byte[] req, byte[] body) {
        String key = d.account + "\n" + d.password;
        if (!auth(req, 35).equals(hmac(key.getBytes(), without_auth(req)))) {
            return 3;
        }
        if (!hex(body, 44, 6, ":").equals(d.mac)) {
            return 2;
        }
        if (!ip(body, 50).equals(d.ip)) {
            return 7;
        }
        d.dhcp = body[54] == 1;
        String new_ip = ip(body, 55), gateway = ip(body, 59), netmask = ip(body, 63);
        if (!gateway.equals("0.0.0.0")) {
            d.gateway = gateway;
        }
        if (!netmask.equals("0.0.0.0")) {
            d.netmask = netmask;
        }
        if (!new_ip.equals("0.0.0.0")) {
            d.ip = new_ip;
        }
        return 0;
    }

    /** A device given a new address moves its services there, as after a restart. */
    void move(Device d) {
        unbind(d);
        d.boots++;
        try {
            bind(d);
        } catch (Exception e) {
            System.err.println("stand-in cannot move to " + d.ip + ": " + e);
        }
    }

    /** The authenticated protocol-level-3 query reply, built from the device's state. */
    byte[] query_reply(Device d) {
        ByteBuffer p = ByteBuffer.allocate(300);
        p.put((byte) 0xA0);
        for (String part : d.mac.split(":")) {
            p.put((byte) Integer.parseInt(part, 16));
        }
        p.put((byte) (d.dhcp ? 1 : 0));
        p.put(dotted(d.ip)).put(dotted(d.netmask)).put(dotted(d.gateway)).put(dotted(d.fw));
        for (String s : new String[] { d.name, d.location, d.contact }) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            p.put((byte) b.length).put(b);
        }
        p.put((byte) 1);
        p.putInt((int) (System.currentTimeMillis() / 1000));
        return signed(Arrays.copyOf(p.array(), p.position()), d, query_key);
    }

    byte[] config_reply(Device d, int code) {
        return signed(new byte[] { (byte) 0xA1, (byte) code }, d, (d.account + "\n" + d.password).getBytes());
    }

    /** 0x51, key, auth length, auth, boots, uptime, then the payload XOR-ed with the key. */
    byte[] signed(byte[] payload, Device d, byte[] hmac_key) {
        byte k;
        do {
            k = (byte) (1 + random.nextInt(254));
        } while ((payload[payload.length - 1] ^ k) == 0);
        ByteBuffer b = ByteBuffer.allocate(43 + payload.length);
        b.put((byte) 0x51).put(k).put((byte) 0x20).put(new byte[32]);
        b.putInt(d.boots).putInt((int) ((System.currentTimeMillis() - d.started) / 10));
        for (byte x : payload) {
            b.put((byte) (x ^ k));
        }
        byte[] packet = b.array();
        byte[] auth = hmac(hmac_key, without_auth(packet)).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(auth, 0, packet, 3, 32);
        return packet;
    }

    static byte[] without_auth(byte[] packet) {
        byte[] out = new byte[packet.length - 32];
        System.arraycopy(packet, 0, out, 0, 3);
        System.arraycopy(packet, 35, out, 3, packet.length - 35);
        return out;
    }

    static String auth(byte[] packet, int end) {
        return new String(packet, 3, end - 3, StandardCharsets.US_ASCII);
    }

    static String hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return hex(mac.doFinal(data), 0, 16, "").toLowerCase();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] unxor(byte[] req, int from, byte k) {
        byte[] b = req.clone();
        for (int i = from; i < b.length; i++) {
            b[i] ^= k;
        }
        return b;
    }

    static String hex(byte[] b, int off, int len, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(i == 0 ? "" : sep).append(String.format("%02X", b[off + i] & 0xff));
        }
        return sb.toString();
    }

    static String ip(byte[] b, int off) {
        return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff);
    }

    static byte[] dotted(String s) {
        byte[] b = new byte[4];
        String[] parts = s.split("\\.");
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) Integer.parseInt(parts[i]);
        }
        return b;
    }

    /** A received file named like fw_210_x.bin makes the device report firmware 2.1.0.0. */
    void received(Device d, String file_name) {
        Matcher m = FW_NAME.matcher(file_name);
        if (m.find()) {
            d.fw = m.group(1) + "." + m.group(2) + "." + m.group(3) + ".0";
        }
        System.out.println("stand-in " + d.ip + " received " + file_name + ", reports firmware " + d.fw);
    }

    FtpServer ftp(Device d) throws Exception {
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(d.ip);
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(d.ip);
        data.setPassiveExternalAddress(d.ip);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        server.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        server.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName(d.account);
        user.setPassword(d.password);
        user.setHomeDirectory(d.home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        server.getUserManager().save(user);
        server.getFtplets().put("firmware", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                received(d, request.getArgument());
                return FtpletResult.DEFAULT;
            }
        });
        return server.createServer();
    }

    SshServer ssh(Device d) {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(d.ip);
        server.setPort(22);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(files_dir.resolve("hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> user.equals(d.account) && password.equals(d.password));
        server.setFileSystemFactory(new VirtualFileSystemFactory(d.home));
        ScpCommandFactory scp = new ScpCommandFactory();
        scp.addEventListener(new ScpTransferEventListener() {
            @Override
            public void endFileEvent(Session session, FileOperation op, Path file, long length,
                    java.util.Set<java.nio.file.attribute.PosixFilePermission> perms, Throwable thrown) {
                if (op == FileOperation.RECEIVE && thrown == null) {
                    received(d, file.getFileName().toString());
                }
            }
        });
        server.setCommandFactory(scp);
        return server;
    }

    /** Arguments: the devices file (stubs/devices.txt) and the folder for received files. */
    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.INFO);
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/devices.txt");
        Path dir = Paths.get(args.length > 1 ? args[1] : "target/standin");
        DeviceStandIn standin = new DeviceStandIn(file, dir);
        standin.start();
        for (Device d : standin.devices) {
            System.out.println("stand-in device " + d.mac + " on " + d.ip + " (udp 53566, ftp 21, ssh 22), files in " + d.home);
        }
        Thread.currentThread().join();
    }
}
