package com.selletra.mcu.core;

import com.selletra.mcu.core.except.BufferNotEnoughException;
import com.selletra.mcu.core.http.req.Config;
import com.selletra.mcu.core.task.MyIoSession;
import com.selletra.mcu.core.task.PdncPacketBroadcaster;
import com.selletra.mcu.core.task.PdncPacketSender;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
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
 * Prototype scope gives each caller its own explorer, so connected_count, contract_uuid and the
 * finish flag are kept per instance.
 */
@Component("pdncexplorer")
@Scope("prototype")
@Import({PdncPacketSender.class,PdncQueryRespPayloadParser.class,PdncPacketBroadcaster.class})
public class PdncExplorer implements PdncActionRole {

	private final Logger logger = LoggerFactory.getLogger(PdncExplorer.class);
	@Autowired
	private PdncPacketSender packet_sender;
	@Autowired
	private PdncPacketBroadcaster packet_broadcaster;
	@Autowired
	@Qualifier("pndcpayloadparser")
	private PdncRespParser payload_parser;
	@Value(value = "${mcu.pdnc.broadcast.listen.timeout}")
	private Integer broadcast_listen_timeout;
	private boolean finish=false;

	Object finishLocker = new Object();
	private String contract_uuid;
	private int connected_count=0;

	public PdncExplorer() {
		super();
	}

	// Unicasts the query to every address, waits, then parses the replies. Addresses go out in
	// batches of 500 with a 250 ms pause after each batch. For example, 1,200 addresses make three
	// batches and spend at least 750 ms before the timeout_in_sec wait begins.
	@Override
	public 	SendPdncPacketResult send_packet(final Set<String> ips
			,final byte[] packet
			,int timeout_in_sec) {
		synchronized(finishLocker) {
			finish = false;
		}
		// Opened before any submit and closed by end_transection below, which returns the replies
		// keyed by sender address.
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
					boolean success;
					success = packet_sender.submit(ip,packet);
					if(success) {
						connected_count++;
					}
				}
			});
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		logger.debug("connected : "+Integer.toString(connected_count));

		final long t2 = Instant.now().toEpochMilli();
		logger.debug(" (((((" +" : "+Long.toString(t2 - t1) +" >>>");

		// The whole timeout always runs, even if every device has already replied.
		try {
			Thread.sleep(timeout_in_sec * 1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		Map<String,byte[]> res = packet_sender.end_transection();

		final Map<String, NetworkDevice> new_nd_devices = new HashMap<String, NetworkDevice>() ;

		res.forEach(new BiConsumer<String,byte[]>() {
			@Override
			public void accept(String where_it_came_from, byte[] response) {
				try {
					// A reply whose header is rejected still gets an entry with a null device. A
					// reply that throws is logged and left out.
					new_nd_devices.put(where_it_came_from, payload_parser.parse(response,"com.cyberpowersystems.snmpcfg".getBytes(),where_it_came_from).newdevice);
				} catch (NumberFormatException | BufferNotEnoughException e) {
					e.printStackTrace();
				}
			}
		});
		synchronized(finishLocker) {
			finish = true;
		}
		// Reset so the next call on this instance counts from zero. The count is only logged.
		connected_count=0;
		SendPdncPacketResult result = new SendPdncQueryPacketResult();
		result.setFoundDevices(new_nd_devices);
		logger.debug("nd devices count : "+Integer.toString(new_nd_devices.size()));
		return result;
	}



	// Returns only replies not yet handed out, because has_pushed marks each session so repeated
	// polls never repeat a reply. "local" reads the broadcaster's sessions and any other value
	// reads the sender's. searchtype must not be null. Null devices are dropped here.
	@Override
	public Map<String, NetworkDevice> get_partial_result(String searchtype) {
		final Map<String, byte[]> clone = new HashMap<String, byte[]>() ;

		BiConsumer<String, MyIoSession> b = new BiConsumer<String, MyIoSession>() {

			@Override
			public void accept(String where_it_came_from, MyIoSession session) {
				if(session.rec_data!=null &&!session.has_pushed) {
					clone.put(where_it_came_from, Arrays.copyOf(session.rec_data, session.rec_data.length));
					session.has_pushed = true;
				}
			}
		};
		if(searchtype.equals("local")) {
			packet_broadcaster.sessions.forEach(b);
		}else {
			packet_sender.sessions.forEach(b);
		}
		Map<String, NetworkDevice> res = new HashMap<String, NetworkDevice>() ;
		clone.forEach(new BiConsumer<String, byte[]>() {
			@Override
			public void accept(String where_it_came_from, byte[] response) {
				try {
					NetworkDevice nd = payload_parser.parse(response,"com.cyberpowersystems.snmpcfg".getBytes(),where_it_came_from).newdevice;
					if(nd!=null)
						res.put(where_it_came_from, nd);
				} catch (NumberFormatException | BufferNotEnoughException e) {
					e.printStackTrace();
				}
			}
		});


		return res;
	}


	@Override
	public byte[] compose_packet() {
		return PdncActionRole.comp_query_packet();
	}

	// Only the contract id is kept; config and secret_key are ignored.
	@Override
	public void setSpecialsForPdncConfig(String contract_uuid, Config config,
			byte[] secret_key) {
		this.contract_uuid = contract_uuid;
	}




	@Override
	public SendPdncPacketResult broadcast_packet(Set<String> ips, byte[] packet, int timeout) {
		try {
			synchronized(finishLocker) {
				finish = false;
			}
			packet_broadcaster.start_tracsection();
			boolean success = false;
			success =packet_broadcaster.submit("255.255.255.255",packet, Property.PDNC_PORT, broadcast_listen_timeout);
			try {
				Thread.sleep(timeout * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if(success) {
				connected_count++;
			}
			logger.debug("connected : "+Integer.toString(connected_count));

			Map<String,byte[]> res = new HashMap<String,byte[]>();
			res = packet_broadcaster.end_transection();

			final Map<String, NetworkDevice> new_nd_devices = new HashMap<String, NetworkDevice>() ;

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
			connected_count=0;
			SendPdncPacketResult result = new SendPdncQueryPacketResult();
			result.setFoundDevices(new_nd_devices);
			logger.debug("nd devices count : "+Integer.toString(new_nd_devices.size()));
			return result;
		} catch (IOException e1) {
			e1.printStackTrace();
			SendPdncPacketResult result = new SendPdncQueryPacketResult();
			result.setSuccessOrNot(false);
			return result;
		}
	}
}
