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
 * Same flow as PdncExplorer, but it resubmits failed sends and keeps no connected count.
 */
@Component("pdncprober")
@Scope("prototype")
@Import({PdncPacketSender.class,PdncPacketBroadcaster.class,PdncQueryRespPayloadParser.class})
public class PdncProber implements PdncActionRole{
	private final Logger logger = LoggerFactory.getLogger(PdncProber.class);
	@Autowired
	private PdncPacketSender packet_sender;
	@Autowired
	private PdncPacketBroadcaster packet_broadcaster;
	@Autowired
	@Qualifier("pndcpayloadparser")
	private PdncRespParser payload_parser;
	@Value(value = "${mcu.pdnc.broadcast.listen.timeout}")
	private Integer broadcast_listen_timeout;
	@Value(value = "${mcu.pdnc.broadcast.listen.config.timeout}")
	private Integer broadcast_listen_config_timeout;
	private boolean finish=false;
	Object finishLocker = new Object();

	public PdncProber() {
		super();
	}

	// Addresses go out in batches of 500 with a 250 ms pause after each batch. The full
	// timeout_in_sec wait follows, even if every reply has already arrived.
	@Override
	public 	SendPdncPacketResult send_packet(
			final Set<String> ips,
			final byte[] packet,
			int timeout_in_sec) {
		synchronized(finishLocker) {
			finish = false;
		}
		packet_sender.start_tracsection();
		final long t1 = Instant.now().toEpochMilli();

		List<List<String>> ips_part = ips.parallelStream().
				collect(PdncActionRole.gen_ip_batches(500,Collectors.toList()));
		
		logger.debug(Integer.toString(ips_part.size()));
		
		for(int i=0;i<ips_part.size();i++) {
			List<String> ip_part = ips_part.get(i);
			ip_part.forEach(new Consumer<String>() {
				
				@Override
				public void accept(String ip) {
					boolean submit_result;
					submit_result = packet_sender.submit(ip,packet);
					// A failed submit is retried up to five more times with no pause, so one
					// address gets at most six attempts.
					int count = 5;
					while(!submit_result && count > 0) {
						submit_result = packet_sender.submit(ip,packet);
						count--;
					}
				}
			});
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		final long t2 = Instant.now().toEpochMilli();
		logger.debug(" (((((" +" : "+Long.toString(t2 - t1) +" >>>");
		try {
			Thread.sleep(timeout_in_sec * 1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		final Map<String, NetworkDevice> new_nd_devices = new HashMap<String, NetworkDevice>() ;
		
		Map<String,byte[]> res = new HashMap<String,byte[]>();
		
		res = packet_sender.end_transection();
		
		res.forEach(new BiConsumer<String,byte[]>() {
			@Override
			public void accept(String where_it_came_from, byte[] response) {
				logger.debug(new String(response));
				try {
					// A reply with a rejected header is stored with a null device. A reply that
					// throws is logged and skipped.
					new_nd_devices.put(where_it_came_from, payload_parser.parse(response,"com.cyberpowersystems.snmpcfg".getBytes(),where_it_came_from).newdevice);
				} catch (NumberFormatException | BufferNotEnoughException e) {
					e.printStackTrace();
				}
			}
		});

		synchronized(finishLocker) {
			finish = true;
		}

		SendPdncPacketResult result = new SendPdncQueryPacketResult();
		result.setFoundDevices(new_nd_devices);
		return result;
	}



	// Broadcasts one query on PDNC_PORT. Only the timeout argument sets how long this thread waits
	// before replies are collected.
	@Override
	public SendPdncPacketResult broadcast_packet(Set<String> ips, byte[] packet,
			int timeout) {
		synchronized(finishLocker) {
			finish = false;
		}
		try {
			packet_broadcaster.start_tracsection();
			packet_broadcaster.submit("255.255.255.255",packet, Property.PDNC_PORT, broadcast_listen_timeout);
			try {
				Thread.sleep(timeout * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			final Map<String, NetworkDevice> new_nd_devices = new HashMap<String, NetworkDevice>() ;
			Map<String,byte[]> res = new HashMap<String,byte[]>();
			res = packet_broadcaster.end_transection();
			res.forEach(new BiConsumer<String,byte[]>() {
				@Override
				public void accept(String where_it_came_from, byte[] response) {
					logger.debug(new String(response));
					try {
						new_nd_devices.put(where_it_came_from, payload_parser.parse(response,"com.cyberpowersystems.snmpcfg".getBytes(),where_it_came_from).newdevice);
					} catch (NumberFormatException | BufferNotEnoughException e) {
						e.printStackTrace();
					}
				}
			});

			synchronized(finishLocker) {
				finish = true;
			}

			SendPdncPacketResult result = new SendPdncQueryPacketResult();
			result.setFoundDevices(new_nd_devices);
			return result;
		} catch (IOException e1) {
			e1.printStackTrace();
			SendPdncPacketResult result = new SendPdncQueryPacketResult();
			return result;
		}
	}

	@Override
	public byte[] compose_packet() {
		return PdncActionRole.comp_query_packet();
	}

	// Configuration values are ignored by the prober.
	@Override
	public void setSpecialsForPdncConfig(String contract_uuid, Config config,
			byte[] secret_key) {
		return;
		
	}



	// Partial results are not offered here; callers get null, not an empty map.
	@Override
	public Map<String, NetworkDevice> get_partial_result(String searchtype) {
		return null;
	}
}
