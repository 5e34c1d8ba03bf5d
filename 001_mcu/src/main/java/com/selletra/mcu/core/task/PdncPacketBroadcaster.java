package com.selletra.mcu.core.task;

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
     * Null until start_tracsection runs. Task and end_transection both use it, so call that first.
     */
    public ConcurrentHashMap<String,MyIoSession> sessions = null;

    private ExecutorService executor = Executors.newCachedThreadPool();

    class Task implements Callable<Boolean> {
        DatagramSocket s = null;
        DatagramChannel c = null;
        byte[] pack = null;
        InetAddress addr = null;
        InetAddress broadcast_addr = null;
        public Boolean run_it = false;

        public Task(DatagramSocket s, DatagramChannel c, byte[] pack, InetAddress addr, InetAddress broadcast_addr, Boolean run_it) {
            super();
            this.s = s;
            this.c = c;
            this.pack = pack;
            this.addr = addr;
            this.broadcast_addr = broadcast_addr;
            this.run_it = run_it;
        }

        /**
         * Strips the trailing zero bytes left in the 300-byte receive buffer, so {5,0,7,0,0}
         * becomes {5,0,7}. A reply that really ends in zeros loses them, and all zeros give an
         * empty array.
         */
        private byte[] trim_it(byte[] bytes)
        {
            int i = bytes.length - 1;
            while (i >= 0 && bytes[i] == 0)
            {
                --i;
            }

            return Arrays.copyOf(bytes, i + 1);
        }

        @Override
        public Boolean call() throws Exception {
            c.socket().setBroadcast(true);
            c.socket().bind(new InetSocketAddress(addr.getHostAddress(), 0));
            ByteBuffer b = ByteBuffer.allocate(pack.length);
            b.put(pack);
            b.flip();
            c.send(b, new InetSocketAddress(broadcast_addr, 53566));
            c.close();
            // Blocks in receive until run_it is cleared. Receive errors are logged and the loop
            // continues.
            while (run_it) {
                // Datagrams longer than 300 bytes are truncated. A later reply from the same IP
                // replaces the earlier one.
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
                    my_session.rec_data = trim_it(buf);
                    sessions.put(ip, my_session);
                }
                catch (IOException ex) {
                    logger.debug(ex.getMessage());
                }
                finally {
                    packet_ss = null;
                }
            }
            return true;
        }
    }
    public boolean submit(String broadcast_addr, byte[]packet, int port, int timeout) throws IOException {
        // Every address of each non-loopback interface that is up is used, IPv6 ones included.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        List<InterfaceAddress> addrList = new ArrayList<>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (
                    networkInterface.isLoopback()
                    || !networkInterface.isUp()
                    ) {
                continue;
            }
            networkInterface.getInterfaceAddresses().stream().forEach(new Consumer<InterfaceAddress>() {
                @Override
                public void accept(InterfaceAddress t) {
                    addrList.add(t);		    
                }
            });
        }
        // Addresses are processed on a parallel stream, so their timeouts can overlap. submit
        // always returns true, and a failure for one address is only printed or skipped.
        addrList.parallelStream().forEach(new Consumer<InterfaceAddress>() {
            @Override
            public void accept(InterfaceAddress addr) {
                Future<Boolean> future = null;
                Task t = null;
                    try {
                        // The listening socket holds port 53566 on this address for the whole
                        // wait.
                        try(DatagramSocket socket_s = new DatagramSocket(53566,addr.getAddress())){
                    try (DatagramChannel c =  DatagramChannel.open()){
                            t = new Task(socket_s, c,  packet, addr.getAddress(),InetAddress.getByName("255.255.255.255"), true);
                            future = executor.submit(t);
                            System.out.println("Started..");
                            // This normally ends by timeout, in seconds. The channel and socket
                            // close before the catch runs, which breaks the blocking receive; then
                            // run_it is cleared and the task is cancelled.
                            future.get(timeout, TimeUnit.SECONDS);
                            System.out.println("Finished!");
                        }
                        }
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        if(t != null)
                        {
                        t.run_it = false;
                        }
                        if(future != null)
                        {
                        future.cancel(true);
                        }
                        System.out.println("Terminated!");
                    } catch (Exception exception) {
						// addresses that cannot be bound are skipped
						return;
					}
                
            }
        });
        return true;
    }
    /**
     * 开始监听事务函数  将创建用于保存收到的组播包的列表
     */
    public void start_tracsection()throws IOException {
        sessions = new ConcurrentHashMap<String,MyIoSession>();
    }

    /**
     * 停止监听事务  将保存结果的集合返回
     */
    public Map<String,byte[]> end_transection()throws IOException {
        // Only entries with has_resp true are returned, keyed by sender IP. The map is then
        // swapped for a fresh one so the next round starts empty.
        Map<String,byte []> map = new HashMap<String,byte []>();
        logger.debug(String.format("sessions count : %d", sessions.size()));
        sessions.forEach(new BiConsumer<String,MyIoSession>(){
            @Override
            public void accept(String arg0, MyIoSession arg1) {
                if(arg1.has_resp)
                    map.put(arg0, arg1.rec_data);
            }});
        sessions.clear();
        sessions = null;
        sessions = new ConcurrentHashMap<String,MyIoSession>();		
        return map;
    }
}
