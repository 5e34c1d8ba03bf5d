/*
 * Broadcasts a packet from every up, non-loopback interface address and collects the replies.
 * submit handles the addresses in parallel: for each one it binds a DatagramSocket to
 * Property.PDNC_PORT on that address and runs a Task, which sends the packet to the broadcast
 * address through a channel, then receives replies on the socket. Each reply is stored in sessions
 * under the sender's IP. Callers run start_tracsection first, because Task writes into sessions,
 * then submit, then end_transection to take the replies and reset the map.
 */
package com.selletra.mcu.core.task;

import com.selletra.mcu.core.Property;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("pndcpacketbroadcaster")
public class PdncPacketBroadcaster {
    private final Logger logger = LoggerFactory.getLogger(PdncPacketBroadcaster.class);
    /**
     * Sender IP to its latest reply; null until start_tracsection runs.
     */
    public ConcurrentHashMap<String, MyIoSession> sessions;

    private ExecutorService executor;

    class Task implements Callable<Boolean> {
        DatagramSocket s = null;
        DatagramChannel c = null;
        byte[] pack = null;
        InetAddress addr = null;
        InetAddress broadcast_addr = null;
        /**
         * Volatile so that submit's write of false is seen by the receive loop on the pool thread.
         */
        public volatile Boolean run_it = false;

        public Task(DatagramSocket s, DatagramChannel c, byte[] pack, InetAddress addr, InetAddress broadcast_addr, Boolean run_it) {
            this.s = s;
            this.c = c;
            this.pack = pack;
            this.addr = addr;
            this.broadcast_addr = broadcast_addr;
            this.run_it = run_it;
        }

        @Override
        public Boolean call() throws Exception {
            // Broadcast must be enabled to send to a broadcast address; port 0 binds the channel
            // to a free local port on this interface address.
            c.socket().setBroadcast(true);
            c.socket().bind(new InetSocketAddress(addr.getHostAddress(), 0));

            // Flip sets position 0 and limit pack.length, so send transmits exactly the packet.
            ByteBuffer buffer = ByteBuffer.allocate(pack.length);
            buffer.put(pack);
            buffer.flip();
            c.send(buffer, new InetSocketAddress(broadcast_addr, Property.PDNC_PORT));
            c.close();

            // Runs until submit clears run_it. When submit's timeout fires, the socket is closed
            // as its try block exits, so a blocked receive throws and the loop then rechecks
            // run_it.
            while (run_it) {
                // Replies longer than 300 bytes are cut to 300 by the receive.
                byte[] buf = new byte[300];
                DatagramPacket packet_ss = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(packet_ss);
                    String ip = packet_ss.getAddress().getHostAddress();
                    logger.debug(ip);
                    MyIoSession my_session = new MyIoSession();
                    my_session.has_resp = true;
                    my_session.has_pushed = false;
                    my_session.session = null;

                    // Trims to the received length, so a 120-byte reply stores 120 bytes rather
                    // than 300.
                    my_session.rec_data = Arrays.copyOf(buf, packet_ss.getLength());
                    // One entry per sender IP; a later reply from the same address replaces the
                    // earlier one.
                    sessions.put(ip, my_session);
                } catch (IOException e) {
                    logger.debug(e.getMessage());
                } finally {
                    packet_ss = null;
                }
            }
            return true;
        }
    }

    public PdncPacketBroadcaster() {
        // The cached pool starts a thread on demand, one per running Task.
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Returns true once the interfaces can be enumerated; failures for single addresses are logged
     * or dropped and do not change the result.
     */
    public boolean submit(String broadcast_addr, byte[] packet, int port, int timeout) throws IOException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        List<InterfaceAddress> addrList = new ArrayList<InterfaceAddress>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (networkInterface.isLoopback())
                continue;    // Don't want to broadcast to the loopback interface
            if (networkInterface.isUp()) {
                networkInterface.getInterfaceAddresses().forEach(new Consumer<InterfaceAddress>() {
                    @Override
                    public void accept(InterfaceAddress address) {
                        addrList.add(address);
                    }
                });
            }
        }

        // Addresses, IPv4 and IPv6 alike, are handled concurrently, and each waits up to timeout
        // seconds, so the whole call takes about timeout seconds rather than that times the number
        // of addresses.
        addrList.parallelStream().forEach(new Consumer<InterfaceAddress>() {
            @Override
            public void accept(InterfaceAddress addr) {
                Future<Boolean> future = null;
                Task t = null;
                // Replies come in on this socket, bound to PDNC_PORT on the same address the
                // packet is sent from; both resources close when the block exits.
                try (DatagramSocket socket_s = new DatagramSocket(Property.PDNC_PORT, addr.getAddress())) {
                    try (DatagramChannel c = DatagramChannel.open()) {
                        t = new Task(socket_s, c, packet, addr.getAddress(), InetAddress.getByName(broadcast_addr), true);
                        future = executor.submit(t);
                        logger.debug("Started..");
                        // While run_it stays true the task does not finish, so this usually ends
                        // with a TimeoutException after timeout seconds, or with an
                        // ExecutionException if binding or sending fails.
                        future.get(timeout, TimeUnit.SECONDS);
                        logger.debug("Finished!");
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    // Clearing run_it ends the receive loop; cancel(true) also interrupts the pool
                    // thread.
                    if (t != null)
                        t.run_it = false;
                    if (future != null)
                        future.cancel(true);
                    logger.debug("Terminated!");
                } catch (Exception ex) {
                }
            }
        });

        return true;
    }

    public void start_tracsection() throws IOException {
        // Replaces the map with an empty one, which drops any replies not yet collected.
        sessions = new ConcurrentHashMap<>();
    }

    /**
     * Copies rec_data of every entry with has_resp into a plain map keyed by IP; entries made by
     * Task always set has_resp, so each of them is returned.
     */
    public Map<String, byte[]> end_transection() throws IOException {
        Map<String, byte[]> map = new HashMap<String, byte[]>();
        logger.debug(String.format("sessions count : %d", sessions.size()));

        sessions.forEach(new BiConsumer<String, MyIoSession>() {
            @Override
            public void accept(String key, MyIoSession session) {
                if (session.has_resp) {
                    map.put(key, session.rec_data);
                }
            }
        });

        // Leaves a new empty map, so the next submit starts from no replies.
        sessions.clear();
        sessions = null;
        sessions = new ConcurrentHashMap<>();
        return map;
    }


}
