/*
 * Carries out one network-configuration request for a single device. setSpecialsForPdncConfig
 * stores the contract id, target Config and HMAC key. compose_packet then builds a 67-byte packet
 * from that Config and the latest stored uptime and boot time. send_packet or broadcast_packet
 * transmits it, waits a fixed time, and parses each reply with the configuration response parser.
 * tell_result turns each reply's code into a task status and result code in the database, and both
 * send paths then update the contract result. The instance is prototype-scoped, and its failure
 * counter is shared by every send made through it.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.except.BufferNotEnoughException;
import com.selletra.mcu.core.http.req.Config;
import com.selletra.mcu.core.persist.MCUDBHelper;
import com.selletra.mcu.core.task.PdncPacketBroadcaster;
import com.selletra.mcu.core.task.PdncPacketSender;
import com.selletra.mcu.utility.EncryptHMAC;
import com.selletra.mcu.utility.TimeTools;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

@Component("pdncconfigure")
@Scope("prototype")
@Import({MCUDBHelper.class,PdncPacketSender.class,PdncPacketBroadcaster.class,PdncConfigRespPayloadParser.class})
public class PdncConfigureModifier implements PdncActionRole  {
	
	private final Logger logger = 
			LoggerFactory.getLogger(PdncConfigureModifier.class);
	
	@Autowired
	private MCUDBHelper db_helper;
	@Autowired
	private PdncPacketSender packet_sender;
	@Autowired
	private PdncPacketBroadcaster packet_broadcaster;
	@Autowired
	@Qualifier("pndcconfigresppayloadparser")
	private PdncRespParser payload_parser;
	@Value("${mcu.pdnc.broadcast.address}")
	private String broadcast_address;

	@Value("${mcu.pdnc.broadcast.listen.config.timeout}")
	private Integer broadcast_listen_config_timeout;
	private boolean finish = false;
	private String contract_uuid = "";
	private Config config = null;
	private byte[] secret_key;
	// Incremented by both send paths and never reset, so it counts failures over the instance's
	// whole life.
	private int config_result_failed = 0;
	
	// Sends the same packet to each listed address, waits timeout_in_sec, then evaluates the
	// replies the sender collected during the transaction.
	@Override
	public SendPdncPacketResult send_packet(
		Set<String> ips, 
		byte[] packet,
		int timeout_in_sec) {
		
		SendPdncPacketResult res = new SendPdncConfigurePacketResult();
		
		packet_sender.start_tracsection();
		for (String ip : ips) {
			// Addresses ending in "255" are skipped. A failed submit is retried up to five more
			// times, six attempts in all.
			if(!ip.endsWith("255")){//255 ip is considered broadcast
				boolean submit_result = packet_sender.submit(ip, packet);
				int count=5;
				while(!submit_result && count>0){
					submit_result = packet_sender.submit(ip, packet);
					count--;
				}
			}
		}
		try {
			// The fixed wait gives devices time to reply before end_transection closes the
			// transaction and returns replies keyed by source address.
			Thread.sleep(timeout_in_sec * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Map<String,byte[]> res_of_config_packet_sent = packet_sender.end_transection();
		
		final Map<String,String> pdnc_configs_code_map = new HashMap<String,String>();
		// A reply that fails to parse is printed and left out of the map, so it counts as neither
		// success nor failure.
		BiConsumer<String,byte[]> ip_string_bkey_consumer = 
				new BiConsumer<String,byte[]>(){
			@Override
			public void accept(String where_it_came_from, byte[] response) {
				logger.debug(new String(response));
				try {
					pdnc_configs_code_map.put(where_it_came_from, payload_parser.parse(response,secret_key,where_it_came_from).code_str);
				} catch (NumberFormatException | BufferNotEnoughException e) {
					e.printStackTrace();
				}
			}						
		};
		res_of_config_packet_sent.forEach(ip_string_bkey_consumer);
		
		pdnc_configs_code_map.forEach(new BiConsumer<String,String>(){
				@Override
				public void accept(String ip, String code) {
					logger.debug(ip);
					if(code == null){
						logger.debug("code is null");
					}else{
						final String ret_code = code;
						// tell_result returns false for an address outside ips as well as for any
						// nonzero code.
						if(!tell_result(contract_uuid,ret_code,ip,ips)){
							config_result_failed++;
						}
						
						logger.debug(ip);
					}
				
				}
		});
		
		// One reply is expected: 1 reply gives 0, none gives 1, and 2 replies give -1.
		final int sent_fail = 1-res_of_config_packet_sent.size();
		
		db_helper.change_pcontractresult(
				contract_uuid,1,sent_fail,TimeTools.get_time_now_str_in_sec());
			
		// Reports failure if any failure has been counted, including ones from earlier calls on
		// this instance, or if no reply parsed.
		if(config_result_failed >0 || pdnc_configs_code_map.isEmpty()){
			res.setSuccessOrNot(false);
		}
		else{
			res.setSuccessOrNot(true);
		}
		res.setTotal(1);
		return res;
	}

	// Sends the packet once to the configured broadcast address and port. ips is used only to
	// accept or reject each replying address in tell_result.
	@Override
	public SendPdncPacketResult broadcast_packet(
		Set<String> ips, 
		byte[] packet,
		int timeout) {
		try{
			SendPdncPacketResult res = new SendPdncConfigurePacketResult();
			packet_broadcaster.start_tracsection();
			packet_broadcaster.submit(broadcast_address, 
									packet,
									Property.PDNC_PORT,
									broadcast_listen_config_timeout);
			try {
				Thread.sleep(timeout * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Map<String,byte[]> res_of_config_packet_sent = packet_broadcaster.end_transection();
		
			final Map<String,String> pdnc_configs_code_map = new HashMap<String,String>();
			BiConsumer<String,byte[]> ip_string_bkey_consumer = 
					new BiConsumer<String,byte[]>(){
				@Override
				public void accept(String where_it_came_from, byte[] response) {
					logger.debug(new String(response));
					try {
						pdnc_configs_code_map.put(where_it_came_from, payload_parser.parse(response,secret_key,where_it_came_from).code_str);
					} catch (NumberFormatException | BufferNotEnoughException e) {
						e.printStackTrace();
					}
				}						
			};
			res_of_config_packet_sent.forEach(ip_string_bkey_consumer);
		
			pdnc_configs_code_map.forEach(new BiConsumer<String,String>(){
				@Override
				public void accept(String ip, String code) {
					logger.debug(ip);
					if(code == null){
						logger.debug("code is null");
					}else{
						final String ret_code = code;
						if(!tell_result(contract_uuid,ret_code,ip,ips)){
							config_result_failed++;
						}
						
						logger.debug(ip);
					}
				
				}
			});
		
			final int sent_fail = 1-res_of_config_packet_sent.size();
			
			db_helper.change_pcontractresult(
					contract_uuid,1,sent_fail,TimeTools.get_time_now_str_in_sec());
				
			// Succeeds when parsed replies outnumber counted failures. For example, 3 replies with
			// 1 failure gives 2 > 0, and the counter may include failures from earlier calls.
			if(pdnc_configs_code_map.size() -config_result_failed >0){
				res.setSuccessOrNot(true);
				
				
			}
			else{
				res.setSuccessOrNot(false);
			}
			res.setTotal(1);
			return res;
		}catch(IOException e){
			// An IOException from the broadcaster returns a new result without setting success or
			// total, and skips the database updates.
			e.printStackTrace();
			SendPdncPacketResult res = new SendPdncConfigurePacketResult();
			return res;
		}
		
	}
	
	// Must run before compose_packet, which reads config, and before sending, because replies are
	// verified with secret_key.
	@Override
	public void setSpecialsForPdncConfig(
        String contract_uuid,
        Config inner_config,
        byte[] pardora_key){
        
        this.contract_uuid = contract_uuid;
        this.config=inner_config;
        this.secret_key = pardora_key;
    }
	
	// Maps one device's code to a task status and result code and writes both. It returns true
	// only for code "0".
	public boolean tell_result(
			String contract_uuid,
			String code_str,
			String ip,
			Set<String> ips_want_to_config) {
		
		String task_uuid="";
		String pduresultcode="";
		logger.debug(String.format("someone tell NDConfig result : %s ", code_str));
		// Replies from addresses that were not targeted are rejected without touching the
		// database.
		if(!ips_want_to_config.contains(ip)){ 
			return false;
		}
		
		//query the task uuid once, then wait 10ms
		int count = 1;
		// count starts at 1, so the task id is queried once. A DataAccessException leaves it as
		// the empty string.
		while(task_uuid.equals("") && count > 0){
			try{
				
				task_uuid = db_helper.query_task_uuid_using_ip_and_contract_uuid(contract_uuid, ip);
				
			}catch(DataAccessException dbEx){
				logger.debug("can not get task uuid");
			}			
			count--;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				
		}
		
		boolean can_use = false;
		if(code_str.equals("0")){
		
			pduresultcode = "102";
			db_helper.change_ptask(task_uuid,"success");
			db_helper.change_ptaskresult(task_uuid,pduresultcode,TimeTools.get_time_now_str_in_sec());
			
			can_use = true;
		}else{
		
			// Codes "1" to "11" map to 10 plus the code, three digits wide: "4" gives "014" and
			// "11" gives "021". Any other code, including the parser's "-1", gives "001".
			if(code_str.equals("1")){
			
				pduresultcode = "011";
    	
			}else if(code_str.equals("2")){
    		
				pduresultcode = "012";
    	
			}else if(code_str.equals("3")){
    		
				pduresultcode = "013";
    	
			}else if(code_str.equals("4")){
    		
				pduresultcode = "014";
    	
			}else if(code_str.equals("5")){
    		
				pduresultcode = "015";
    	
			}else if(code_str.equals("6")){
    		
				pduresultcode = "016";
    	
			}else if(code_str.equals("7")){
    		
				pduresultcode = "017";
    	
			}else if(code_str.equals("8")){
				
				pduresultcode = "018";
				
			}else if(code_str.equals("9")){
    		
				pduresultcode = "019";
    	
			}else if(code_str.equals("10")){
    		
				pduresultcode = "020";
    	
			}else if(code_str.equals("11")){
    		
				pduresultcode = "021";
    	
			}else{
			
				pduresultcode = "001";
			}
			db_helper.change_ptask(task_uuid,"failed");
			db_helper.change_ptaskresult(task_uuid,pduresultcode,TimeTools.get_time_now_str_in_sec());
			
			can_use = false;
		}
		
		return can_use;
		
	}
	
	// Returns the latest stored record for the device as four strings. compose_packet reads index
	// 0 as uptime and index 1 as boot time.
	private String[] query_pdu_v3uptime_v3boot(String ip,String mac){
		
		String[] ret = new String[]{"" , "", "", ""};
		
		//if it failed, query again (3 times, 1000ms apart)
		int count = 3;
		// Queries up to three times while the first field is empty. Every attempt, successful or
		// not, is followed by a one-second sleep, so this takes 1 to 3 seconds.
		while(ret[0].equals("") && count > 0){
			try{
				ret = db_helper.query_pqd_with_ip_mac_for_the_lastest_time_rec(ip,mac);
			}catch(DataAccessException dbEx){
				logger.debug("get uptime boottime failed");
			}
			count--;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	// Drops the auth-code region before hashing. For 67 bytes with start 3 and length 32, the
	// 35-byte input is bytes 0-2 followed by 35-66. The result is EncryptHMAC's string encoding
	// under key k.
	private String encryptPacket(byte[] data,int posBeforeAuthCode,int authCodeLength,byte[] k) {
		
		//copy the packet without the auth code part
		byte[] pureData = new byte[data.length-authCodeLength];
		int j = 0;
		for(int i =0;i<pureData.length;i++){
			if(j >= posBeforeAuthCode){
				pureData[i] = data[(j+authCodeLength)];
			}
			else{
				pureData[i] = data[j];
			}
			j++;
		}
				
		return EncryptHMAC.getInstance().encode(k,pureData);
		
	}
	
	// Returns null, because this role produces no device map.
	@Override
	public Map<String,NetworkDevice> get_partial_result(String searchtype) {
		return null;
	}
	@Override
	public byte[] compose_packet() {
		
		//comp config packet
		String[] uptime_and_boottime =query_pdu_v3uptime_v3boot(config.ip,config.mac);
		// If either value is missing, both are zeroed, so the packet never mixes a stored value
		// with a default.
		if(uptime_and_boottime[0].equals("") || uptime_and_boottime[1].equals("")){
			uptime_and_boottime[0]="0";uptime_and_boottime[1]="0";
		}
		// The key runs from 0 to 254. It is stored in byte 1 and used to xor the payload.
		int randomKey = (int) (Math.random()*1000%0xff);
		
		byte[] data = new byte[67];
		// Header 0x51 is 01 01 0001, the same authenticated form the response parser reads: type
		// 1, encryption 1, key length 1. Byte 2, 0x20 (32), is the auth code length, and the code
		// fills bytes 3 to 34.
		data[0] = (byte) 0x51;
		data[1] = (byte) randomKey;
		data[2] = (byte) 0x20;
		//reserve 32 byte for the auth code
		byte[] boottime_bytearray = ByteBuffer.allocate(4).putInt(Integer.parseInt(uptime_and_boottime[1])).array();
		// ByteBuffer writes big-endian, so bytes 35-38 hold boot time and 39-42 hold uptime, most
		// significant byte first. A non-numeric stored value throws NumberFormatException.
		data[35] = boottime_bytearray[0];
		data[36] = boottime_bytearray[1];
		data[37] = boottime_bytearray[2];
		data[38] = boottime_bytearray[3];
		byte[] uptime_bytearray = ByteBuffer.allocate(4).putInt(Integer.parseInt(uptime_and_boottime[0])).array();
		data[39] = uptime_bytearray[0];
		data[40] = uptime_bytearray[1];
		data[41] = uptime_bytearray[2];
		data[42] = uptime_bytearray[3];
	    
		// Byte 43 is the first payload byte, and everything from here to byte 66 is xor-ed below.
		data[43] = 0b00100001;
		//mac setting
		String mac = config.mac;
		// Each colon-separated part fills one byte from index 44, and only its first two
		// characters are read as hex digits, so "0a" becomes 0x0A.
		String[] mac_parts = mac.split("\\:");
		for(int i=0;i<mac_parts.length;i++){
			String m = mac_parts[i];
			data[44+i] = (byte) ((Character.digit(m.charAt(0), 16)<<4)|(Character.digit(m.charAt(1), 16)));
		}
		//ip setting
		String ip = config.ip;
		String[] ip_parts = ip.split("\\.");
		for (int i = 0; i < ip_parts.length; i++) {
        	String ii = ip_parts[i];
        	// Octets above 127 wrap when cast but keep their bit pattern: 200 is stored as 0xC8.
        	data[50+i] = (byte) Integer.parseInt(ii);
		}
		String usedhcp = "1";
		if(config.usedhcp){
			usedhcp = "1";
		}else{
			usedhcp = "0";
		}
		// Byte 54 is 1 when DHCP is requested, otherwise 0.
		data[54] = (byte) Integer.parseUnsignedInt(usedhcp);
		// A null or empty new IP, gateway or netmask each becomes 0.0.0.0. These fill bytes 55-58,
		// 59-62 and 63-66.
		String new_ip = ((config.newip != null) && !config.newip.equals("")) ? 
				config.newip : "0.0.0.0";
		
		String[] new_ip_parts = new_ip.split("\\.");
		for (int i = 0; i < new_ip_parts.length; i++) {
        	String ii = new_ip_parts[i];
        	data[55+i] = (byte) Integer.parseInt(ii);
		}
		logger.debug(new_ip);
		
		String gate_way = ((config.gateway != null) && !config.gateway.equals("")) ? 
				config.gateway : "0.0.0.0";
		String[] gate_way_parts = gate_way.split("\\.");
		for (int i = 0; i < gate_way_parts.length; i++) {
        	String ii = gate_way_parts[i];
        	data[59+i] = (byte) Integer.parseInt(ii);
		}
		
		logger.debug(gate_way);
		String subnet_mask = ((config.netmask != null) && !config.netmask.equals("")) ? 
				config.netmask : "0.0.0.0";
		String[] subnet_mask_parts = subnet_mask.split("\\.");
		for (int i = 0; i < subnet_mask_parts.length; i++) {
        	String ii = subnet_mask_parts[i];
        	data[63+i] = (byte) Integer.parseInt(ii);
		}
		logger.debug(subnet_mask);
		
		//payload from index 43 on is xor-ed with the key
		for(int i=43;i<data.length ;i++){
			data[i] = (byte) (data[i] ^ randomKey);
		}
		
		// Runs after the xor, so the HMAC covers header bytes 0-2 and the encrypted payload but
		// not the auth slot. The code's characters are then written as single bytes starting at
		// index 3.
		String auth_code = encryptPacket(data,3,32,secret_key);
		char[] auth_code_array = auth_code.toCharArray();
		for(int i=0;i<auth_code_array.length;i++){				
			data[3+i] = (byte)auth_code_array[i];
		}
		
		return data;
	}
	
}
