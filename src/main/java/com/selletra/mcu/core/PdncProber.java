/*
 * Probes network devices with a discovery packet and collects the ones that answer with a response
 * that parses, returning them keyed by the address each response came from. send_packet addresses
 * each IP one by one through PdncPacketSender in batches, while broadcast_packet sends one packet
 * to the configured broadcast address through PdncPacketBroadcaster. Both open a transaction on
 * their sender, sleep for the caller's timeout in seconds while responses arrive, then close the
 * transaction to get the responses and pass each to the payload parser. A static lock makes all
 * sends and broadcasts from every instance run one at a time.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.except.BufferNotEnoughException;
import com.selletra.mcu.core.http.req.Config;
import com.selletra.mcu.core.task.PdncPacketBroadcaster;
import com.selletra.mcu.core.task.PdncPacketSender;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the finish flag belongs to one prober,
 * while the static lock below still spans all of them.
 */
@Component("pdncprober")
@Scope("prototype")
@Import({PdncPacketSender.class, PdncPacketBroadcaster.class, PdncQueryRespPayloadParser.class})
public class PdncProber implements PdncActionRole {

    private final Logger logger = LoggerFactory.getLogger(PdncProber.class);

    // The sender gathers responses between start_tracsection and end_transection, and
    // end_transection returns them keyed by source address.
    @Autowired
    private PdncPacketSender packet_sender;
    @Autowired
    private PdncPacketBroadcaster packet_broadcaster;
    // The qualifier matches the service name declared on PdncQueryRespPayloadParser.
    @Autowired
    @Qualifier("pndcpayloadparser")
    private PdncRespParser payload_parser;

    // Broadcast address and listen timeout come from application properties and are used only by
    // broadcast_packet.
    @Value("${mcu.pdnc.broadcast.address}")
    private String broadcast_address;
    @Value("${mcu.pdnc.broadcast.listen.timeout}")
    private Integer broadcast_listen_timeout;
    @Value("${mcu.pdnc.broadcast.listen.config.timeout}")
    private Integer broadcast_listen_config_timeout;

    // False while a send or broadcast is running, and set true once its result is built, even
    // after an exception.
    private boolean finish = false;

    Object finishLocker = new Object();

    // Shared by all instances so only one send or broadcast runs at a time
    private static final Object finishLockerPdncProber = new Object();

    @Override
    public SendPdncPacketResult send_packet(Set<String> ips, byte[] packet, int timeout_in_sec) {
        // Because the lock is static, a caller waits for any running probe from any instance,
        // which can hold the lock for the batch pauses plus the full response timeout.
        synchronized (finishLockerPdncProber) {
            finish = false;
            SendPdncQueryPacketResult result;
            // This is a map for new network devices
            final Map<String, NetworkDevice> new_nd_devices = new HashMap<>();
            try {
                // Start submit transection to sender
                packet_sender.start_tracsection();
                long t1 = Instant.now().toEpochMilli();
                // The helper splits the address set into batches with a size argument of 500.
                List<List<String>> ips_part = ips.parallelStream().collect(PdncActionRole.gen_ip_batches(500, Collectors.toList()));

                logger.debug(Integer.toString(ips_part.size()));

                for (int i = 0; i < ips_part.size(); i++) {

                    List<String> ip_part = ips_part.get(i);
                    ip_part.forEach(new Consumer<String>() {
                        @Override
                        public void accept(String ip) {
                            boolean submit_result = packet_sender.submit(ip, packet);
                            // The first submit plus at most five retries gives six attempts; an
                            // address that still fails is skipped with no record.
                            int count = 5;
                            while (!submit_result) {
                                if (count-- <= 0) break;
                                submit_result = packet_sender.submit(ip, packet);
                            }
                        }
                    });

                    // A 250 ms pause follows every batch, so n batches add n times 250 ms before
                    // the response wait begins.
                    try {
                        // An interrupt here is kept on the thread and submission continues with
                        // the next batch.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
                long t2 = Instant.now().toEpochMilli();
                logger.debug(" ((((( : " + Long.toString(t2 - t1) + " >>>");
                // Wait for all devices respond
                try {
                    // The response wait starts after the last batch, so a timeout of 3 sleeps 3000
                    // ms no matter how many addresses were probed.
                    Thread.sleep(timeout_in_sec * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }

                // End this transection
                Map<String, byte[]> res = packet_sender.end_transection();
                // Handle the response for each one
                res.forEach(new BiConsumer<String, byte[]>() {
                    @Override
                    public void accept(String _where_it_came_from, byte[] response) {
                        logger.debug(new String(response));
                        // Parsing uses a fixed byte key, which the parser only needs to check the
                        // auth code of authenticated responses.
                        try {
                            // A response the parser rejects, or that throws a parse error, gets
                            // no entry.
                            NetworkDevice device = payload_parser.parse(response, "com.cyberpowersystems.snmpcfg".getBytes(), _where_it_came_from).newdevice;
                            // A null device means the parser rejected the packet; since the map is
                            // keyed by source address, each responder gets at most one entry.
                            if (device != null) {
                                new_nd_devices.put(_where_it_came_from, device);
                            }

                        } catch (NumberFormatException | BufferNotEnoughException e) {
                            // TODO Need to check the strategy while parsing error happend
                            e.printStackTrace();
                        }
                    }
                });


            } catch (Exception ex) {
                // Any other failure, including one from the sender, is only logged, and the
                // devices found so far are still returned; a failure before the responses are read
                // gives an empty map.
                logger.debug("PdncProber send_packet Exception: " + ex);
            }

            finish = true;
            result = new SendPdncQueryPacketResult();
            result.setFoundDevices(new_nd_devices);

            return result;
        }
    }

    @Override
    public SendPdncPacketResult broadcast_packet(Set<String> ips, byte[] packet, int timeout) {
        synchronized (finishLockerPdncProber) {
            finish = false;
            SendPdncQueryPacketResult result;
            // This is a map for new network devices
            final Map<String, NetworkDevice> new_nd_devices = new HashMap<>();
            try {
                // Start submit transection to broadcaster
                packet_broadcaster.start_tracsection();
                // Broadcast packet to the broadcast address setting, port #53566
                packet_broadcaster.submit(broadcast_address, packet, Property.PDNC_PORT, broadcast_listen_timeout);

                // One broadcast datagram is sent and then the thread sleeps for the timeout; an
                // interrupt here is printed and the responses are still collected.
                try {
                    Thread.sleep(timeout * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // End this transection
                Map<String, byte[]> res = packet_broadcaster.end_transection();
                // Handle the response for each one
                res.forEach(new BiConsumer<String, byte[]>() {
                    @Override
                    public void accept(String _where_it_came_from, byte[] response) {
                        logger.debug(new String(response));
                        try {
                            NetworkDevice device = payload_parser.parse(response, "com.cyberpowersystems.snmpcfg".getBytes(), _where_it_came_from).newdevice;
                            if (device != null) {
                                new_nd_devices.put(_where_it_came_from, device);
                            }
                        } catch (NumberFormatException | BufferNotEnoughException e) {
                            // TODO Need to check the strategy while parsing error happend
                            e.printStackTrace();
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                // As in send_packet, the result is still built from whatever was parsed before the
                // failure.
                logger.debug("PdncProber broadcast_packet Exception: " + ex);
            }

            finish = true;
            result = new SendPdncQueryPacketResult();
            result.setFoundDevices(new_nd_devices);

            return result;
        }
    }

    // Discovery uses the shared query packet built by PdncActionRole.
    @Override
    public byte[] compose_packet() {
        return PdncActionRole.comp_query_packet();
    }

    // A probe needs no contract, config or key, so this does nothing.
    @Override
    public void setSpecialsForPdncConfig(String contract_uuid, Config config, byte[] secret_key) {
    }

    // The prober keeps no partial results; it returns only complete maps from send or broadcast.
    @Override
    public Map<String, NetworkDevice> get_partial_result(String searchtype) {
        return null;
    }
}
