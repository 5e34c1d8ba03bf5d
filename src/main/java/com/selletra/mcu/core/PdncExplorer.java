/*
 * Discovers devices by sending a query packet, either to each address in a set or as one
 * broadcast, then parses every reply into a NetworkDevice keyed by the address it came from. Each
 * run opens a transaction on the sender or the broadcaster, sleeps the given number of seconds
 * while replies arrive, and closes the transaction to collect them. A lock shared by all instances
 * lets only one run proceed at a time. While a run waits, get_partial_result can poll the open
 * sessions for replies not yet reported.
 */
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

@Component("pdncexplorer")
@Scope("prototype")
@Import({PdncPacketSender.class, PdncQueryRespPayloadParser.class, PdncPacketBroadcaster.class})
public class PdncExplorer implements PdncActionRole {

	private final Logger logger = LoggerFactory.getLogger(PdncExplorer.class);
	
	@Autowired
	private PdncPacketSender packet_sender; 
	
	@Autowired
	private PdncPacketBroadcaster packet_broadcaster;
	
	@Autowired
	@Qualifier("pndcpayloadparser")
	private PdncRespParser payload_parser;
	@Value("${mcu.pdnc.broadcast.address}")
	private String broadcast_address;
	@Value("${mcu.pdnc.broadcast.listen.timeout}")
	private Integer broadcast_listen_timeout;
	
	// Set false when a send or broadcast starts and true when it ends, including after an
	// exception.
	private boolean finish = false;
	
	Object finishLocker = new Object();

	private String contract_uuid;
	
	// Counts successful submits in the current run and is used only for logging. It is reset when
	// a send run ends and when a broadcast completes.
	private int connected_count = 0;
	// lock shared by all explorers while a send or broadcast is running
	private static final Object finishLockerPdncExplorer = new Object();

	// Sends the packet to every IP, sleeps timeout_in_sec seconds (3 gives a 3000 ms sleep), then
	// parses all replies. An exception anywhere is logged and the devices parsed so far are still
	// returned, so a failure reads as a short or empty result, not an error.
	@Override
	public SendPdncPacketResult send_packet(Set<String> ips, byte[] packet, int timeout_in_sec) {
		synchronized(finishLockerPdncExplorer){
			finish = false;
			
			Map<String, NetworkDevice> new_nd_devices = new HashMap<>();
			try{
				SendPdncPacketResult result = null;
				try {
					packet_sender.start_tracsection();
					
					long t1 = Instant.now().toEpochMilli();
					// 500 is passed to gen_ip_batches as its batch-size argument, and each batch
					// is followed by a 250 ms pause, so total pause time grows by 250 ms per
					// batch.
					List<List<String>> ips_part = ips.parallelStream().collect(PdncActionRole.gen_ip_batches(500, Collectors.toList()));
					logger.debug(Integer.toString(ips_part.size()));
					for(int i=0; i<ips_part.size(); i++) {
						// send one batch, then pause before the next
						List<String> ip_part = ips_part.get(i);
						ip_part.forEach(new Consumer<String>() {
							@Override
							public void accept(String ip) {
								boolean success = packet_sender.submit(ip, packet);
								if(success){
									connected_count++;
								}
							}
						});
						try {
							Thread.sleep(250);
						}catch (InterruptedException e) {
							e.printStackTrace();
							// The interrupt flag is restored so callers can still see it; the run
							// itself continues.
							Thread.currentThread().interrupt();
						}
					}

					logger.debug("connected : " + Integer.toString(connected_count));

					long t2 = Instant.now().toEpochMilli();
					logger.debug(" ((((( : " + Long.toString(t2-t1) + " >>>");
					// wait for responses before collecting them
					try {
						Thread.sleep(timeout_in_sec*1000);
					}catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
					// The keys of the returned map are used as each reply's source address.
					Map<String, byte[]> res = packet_sender.end_transection();
			
					res.forEach(new BiConsumer<String, byte[]>() {
						public void accept(String where_it_came_from, byte[] response) {
							try {
								// A reply that fails to parse is skipped while the others are
								// still added. The same fixed identifier string is passed to the
								// parser with every reply.
								new_nd_devices.put(where_it_came_from, payload_parser.parse(response, "com.cyberpowersystems.snmpcfg".getBytes(), where_it_came_from).newdevice);
							} catch (NumberFormatException | BufferNotEnoughException e) {
								e.printStackTrace();
							}
						}
					});
					
				}catch (Exception ex){
					logger.debug("PdncExplorer send_packet Exception: "+ex);
				}finally {
					finish = true;
					connected_count = 0;
				}
				
				result = new SendPdncQueryPacketResult();
				result.setFoundDevices(new_nd_devices);
				
				logger.debug("nd devices count : " + Integer.toString(new_nd_devices.size()));
				return result;
			}finally {

			}
		}

	}
	
	// Returns the replies that arrived since the last poll. Each session with data not yet pushed
	// is copied and marked pushed, so a reply is reported only once. "local" reads the
	// broadcaster's sessions and any other value reads the sender's. Unlike the full runs, replies
	// that parse to a null device are left out.
	@Override
	public Map<String, NetworkDevice> get_partial_result(String searchtype){
		
		Map<String, byte[]> clone = new HashMap<String, byte[]>();
		
		BiConsumer<String, MyIoSession> b = new BiConsumer<String, MyIoSession>() {
			@Override
			public void accept(String t, MyIoSession u) {
				if(u.rec_data != null && u.has_pushed == false) {	
					// The bytes are copied so parsing works on a snapshot of the session data
					// taken at this moment.
					clone.put(t, Arrays.copyOf(u.rec_data, u.rec_data.length));
					u.has_pushed = true;
				}
			}
		};
		
		if(searchtype.equals("local")) {
			packet_broadcaster.sessions.forEach(b);
		}else {
			packet_sender.sessions.forEach(b);
		}
		
		Map<String, NetworkDevice> res = new HashMap<String, NetworkDevice>();
		
		clone.forEach(new BiConsumer<String, byte[]>(){
			@Override
			public void accept(String t, byte[] u) {
				try {
					NetworkDevice nd = payload_parser.parse(u, "com.cyberpowersystems.snmpcfg".getBytes(), t).newdevice;
					if(nd != null)
						res.put(t, nd);
				} catch (NumberFormatException | BufferNotEnoughException e) {
					e.printStackTrace();
				}
			}
		});
		
		return res;
	}

	@Override
	public byte[] compose_packet() {
		byte[] packet = PdncActionRole.comp_query_packet();
		return packet;
	}

	// Only the contract UUID is kept; an explorer does not use the config or the key.
	@Override
	public void setSpecialsForPdncConfig(String contract_uuid, Config config, byte[] secret_key) {
		this.contract_uuid = contract_uuid;
	}

	// Sends one packet to the configured broadcast address on the PDNC port, sleeps timeout
	// seconds, then parses the replies the broadcaster collected. The ips set is not used. After
	// an exception the result has success set false and carries no devices.
	@Override
	public SendPdncPacketResult broadcast_packet(Set<String> ips, byte[] packet, int timeout) {
		synchronized(finishLockerPdncExplorer){
			finish = false;
			try {
				packet_broadcaster.start_tracsection();
				boolean success = false;
				// The submit result only adds to the logged connected count; replies are collected
				// whether or not it succeeded.
				success = packet_broadcaster.submit(broadcast_address, packet, Property.PDNC_PORT, this.broadcast_listen_timeout);
				try {
					Thread.sleep(timeout*1000);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(success)
					connected_count++;
				logger.debug("connected : " + Integer.toString(connected_count));
				
				Map<String, byte[]> res = new HashMap<String, byte[]>();
				res = packet_broadcaster.end_transection();
				Map<String, NetworkDevice> new_nd_devices = new HashMap<>();
				res.forEach(new BiConsumer<String, byte[]>() {
					public void accept(String where_it_came_from, byte[] response) {
						logger.debug(new String(response));
						try {
							new_nd_devices.put(where_it_came_from, 
								payload_parser.parse(
									response, 
									"com.cyberpowersystems.snmpcfg".getBytes(),
									where_it_came_from).newdevice);
						} catch (NumberFormatException | BufferNotEnoughException e) {
							e.printStackTrace();
						}
					}
				});
				connected_count = 0;
				SendPdncPacketResult result = new SendPdncQueryPacketResult();
				result.setFoundDevices(new_nd_devices);
				
				logger.debug("nd devices count : " + Integer.toString(new_nd_devices.size()));
				finish = true;
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception ex){
				logger.debug("PdncExplorer broadcast_packet Exception: "+ex);
			}finally {
				finish = true;
			}
			
			// Reached only after an exception, because the try block returns on success.
			SendPdncPacketResult result = new SendPdncQueryPacketResult();
			result.setSuccessOrNot(false);
			return result;
		}

	}

}
