package com.selletra.mcu.core;

import com.selletra.mcu.core.except.BufferNotEnoughException;
import com.selletra.mcu.core.protocol.PdncProtocol;
import com.selletra.mcu.core.protocol.PdncProtocolV1;
import com.selletra.mcu.core.protocol.PdncProtocolV2;
import com.selletra.mcu.core.protocol.PdncProtocolV3;
import com.selletra.mcu.utility.TimeTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Parses one query reply into a NetworkDevice. A rejected header gives a result with a null
 * newdevice, while a truncated buffer or a bad number field throws.
 */
@Service("pndcpayloadparser")
public class PdncQueryRespPayloadParser extends PdncAbstractParser implements PdncRespParser {
	private final Logger logger = LoggerFactory.getLogger(PdncQueryRespPayloadParser.class);
	private String logPrefix = "PdncPayloadParser::";

	@Override
	public PdncParsedResult parse(byte[] data, byte[] key_from_digit_sign, String source) throws BufferNotEnoughException, NumberFormatException {
		NetworkDevice newDevice = new NetworkDevice();
		PdncParsedResult result = new PdncParsedResult();
		try {
			int pos = 0;

			// do/while(false) lets each check break to the end with newDevice set to null.
			do {
				if(data.length<=pos) {
					throw new BufferNotEnoughException();
				}
				int methodCode = 0;
				int encry = 0;
				StringBuffer v3boots = new StringBuffer();
				StringBuffer v3uptime = new StringBuffer();				

				// The byte is sign-extended before >>>, so a first byte of 0x80 or above gives a
				// large value, never 1, and goes to the plain branch. Only header 0x51 passes
				// here, with auth 1, encryption 1 and key length 1.
				int auth = data[pos]>>>6;
				if(auth == 1) {
					encry = (int) (data[pos] >>>4)&3;
					if (encry != 1) {
						logger.debug("encry code error");
						newDevice = null; 
						break;
					}

					int keyLength = (int) data[pos]&0xf;
					if (keyLength != 1) {
						logger.debug("key length error");
						newDevice = null;
						break;
					}
					pos++;
					if(data.length<=pos) {
						throw new BufferNotEnoughException();
					}
					byte key = (byte) (data[pos]&0xff);
					pos++;
					if(data.length<=pos) {
						throw new BufferNotEnoughException();
					}
					int authCodeLength = data[pos]&0xff;
					// The expected code is computed with the key passed in, from offset pos+1 over
					// authCodeLength bytes, before parseAuthCode moves pos past it.
					String myAuthCode = encryptPacket(data, key_from_digit_sign, pos+1, authCodeLength);
					StringBuffer authCode = new StringBuffer();
					pos = parseAuthCode(data, pos, authCodeLength, authCode);
					if(!authCode.toString().equals(myAuthCode)) {
						logger.debug(logPrefix+"auth fail");
						newDevice = null;
						break;
					}
					// v3 boots
					pos = extractV3Boots(data, pos, v3boots);
					// v3 uptime
					pos = extractV3Uptime(data, pos, v3uptime);
					// xor data
					data = xor_data_with_key(pos, data, key);
				}else {
					// The shift is signed, so a byte of 0x80 or above gives a negative method
					// code. Only header 0x11 passes this branch, with method 1 and key length 1.
					methodCode = (int) data[pos]>>4;
					
					if(methodCode !=1){
						logger.debug("method code error");
						newDevice = null;
						break;
					}

					int keyLength = (int) data[pos]&0xf;
					if(keyLength !=1){
						logger.debug("key length error");
						newDevice = null;; 
						break;
					}

					pos++;
					if(data.length<=pos) {
						throw new BufferNotEnoughException();
					}
					byte key = (byte) (data[pos]&0xff);
					data = xor_data_with_key(pos, data, key);
				}
				pos++;  // move to the token byte
				if(data.length<=pos) {
					throw new BufferNotEnoughException();
				}
				// Token bits are: 7 direction (must be 1), 6 error, 5-4 protocol, 3-0 command. For
				// example, 0x91 gives direction 1, error 0, protocol 1 (V2) and command 1.
				byte token = data[pos];
				// get direction
				int direction = (int) (token&0x80)>>>7;
				// get error
				int error = (int) (token&0x40)>>>6;
				// protocol
				int protocol = (int) (token&0x30)>>>4;
				// get command
				int command = (int) (token&0xf);

				if(direction !=1) {
					logger.debug("direction error");
					newDevice = null;
					break;
				}
				PdncProtocol pdncProtocol = null;
				// Protocol value 3 has no parser and leaves newDevice null.
				switch(protocol) {
				case 0:
					pdncProtocol = new PdncProtocolV1();
					break;
				case 1:
					pdncProtocol = new PdncProtocolV2();
					break;
				case 2:
					pdncProtocol = new PdncProtocolV3();
					break;
				}
				if(pdncProtocol==null) {
					newDevice = null;
					break;
				}
				// With the error bit set nothing is read, and an empty but non-null NetworkDevice
				// is returned.
				if (error == 0) {    
					/*** mac ***/
					StringBuffer macBuffer = new StringBuffer();
					// Each extractor reads from pos and returns the position after its field, so
					// this call order must match the field order in the payload.
					pos = pdncProtocol.extractMac(data, pos, macBuffer);



					/*** dhcp ***/

					StringBuffer dhcpBuffer = new StringBuffer();
					pos = pdncProtocol.extractDhcp(data, pos, dhcpBuffer);

					/*** ip ***/


					StringBuffer ipBuffer = new StringBuffer();
					pos = pdncProtocol.extractIp(data, pos, ipBuffer);

					/*** subnet mask ***/


					StringBuffer subnetBuffer = new StringBuffer();
					pos = pdncProtocol.extractSubnetMask(data, pos, subnetBuffer);

					/*** gateway ***/


					StringBuffer gatewayBuffer = new StringBuffer();
					pos = pdncProtocol.extractGateway(data, pos, gatewayBuffer);

					/*** firmware version ***/

					StringBuffer firmwareBuffer = new StringBuffer();
					pos = pdncProtocol.extractFirmware(data, pos, firmwareBuffer);




					/*** uptime ***/

					StringBuffer uptimeBuffer = new StringBuffer();
					pos = pdncProtocol.extractUptime(data, pos, uptimeBuffer);

					/*** name ***/

					StringBuffer nameBuffer = new StringBuffer();
					pos = pdncProtocol.extractName(data, pos, nameBuffer);
					/*** location ***/

					StringBuffer locationBuffer = new StringBuffer();
					pos = pdncProtocol.extractLocation(data, pos, locationBuffer);
					/*** contact ***/

					StringBuffer contactBuffer = new StringBuffer();
					pos = pdncProtocol.extractContact(data, pos, contactBuffer);
					/*** class ***/

					StringBuffer classBuffer = new StringBuffer();
					pos = pdncProtocol.extractClass(data, pos, classBuffer);

					/*** current system timestamp ***/

					StringBuffer timestampBuffer= new StringBuffer();
					pos = pdncProtocol.extractTimestamp(data, pos, timestampBuffer);

					newDevice.modifiedtime = TimeTools.get_time_now_str_in_sec();
					newDevice.ip = ipBuffer.toString();
					newDevice.location = locationBuffer.toString();
					newDevice.mac = macBuffer.toString();
					newDevice.name = nameBuffer.toString();
					newDevice.fw = firmwareBuffer.toString();
					newDevice.netmask = subnetBuffer.toString();
					newDevice.gateway = gatewayBuffer.toString();
					String use_dhcp_string = dhcpBuffer.toString();
					if(use_dhcp_string.equals("1")){
						newDevice.usedhcp = true;
					}else{
						newDevice.usedhcp = false;
					}
					newDevice.contact = contactBuffer.toString();

					// With no uptime field the timestamp is parsed instead. If both are empty,
					// parseLong throws NumberFormatException.
					if(!uptimeBuffer.toString().isEmpty()){
						newDevice.uptime= Long.parseLong(uptimeBuffer.toString());
					}else{
						newDevice.uptime= Long.parseLong(timestampBuffer.toString());
					}
					if(!contactBuffer.toString().isEmpty()){
						newDevice.contact= contactBuffer.toString();

					}

					if(!classBuffer.toString().isEmpty()){
						// Any integer is stored as the type, and a non-numeric class throws
						// NumberFormatException.
						int type = Integer.parseInt(classBuffer.toString());
						if(type == 0){
							newDevice.type = 0;
						}
						else if(type == 1){
							newDevice.type = 1;
						}
						else if(type == 2){
							newDevice.type = 2;
						}
						else{
							newDevice.type = type;
						}
					}else{
						// no class field: derive the type from the MAC address
						String macString = macBuffer.toString();
						// Reads the tenth character: '0', '8' or 'C' give 0 and '4', '9' or 'D'
						// give 1, uppercase only. Other characters, or a shorter MAC, leave type
						// at its default.
						if(macString.length() > 9) {
							char t=macString.charAt(9);
							if(t== '0' || t=='8' || t=='C')
							{
								newDevice.type = 0;
							}
							else if(t== '4' || t=='9' || t=='D')
							{
								newDevice.type = 1;
							}
						}


					}
					newDevice.v3uptime = v3uptime.toString();
					newDevice.v3boots = v3boots.toString();


				} 
			}while(false);
		} catch(BufferNotEnoughException e) {
			// Both catches rethrow a fresh exception, so the caller gets neither the original
			// message nor a cause.
			logger.debug(e.getMessage());
			throw new BufferNotEnoughException();
		}
		catch(NumberFormatException e) {
			throw new NumberFormatException();
		} 

		result.newdevice =newDevice;

		return result;
	}
}
