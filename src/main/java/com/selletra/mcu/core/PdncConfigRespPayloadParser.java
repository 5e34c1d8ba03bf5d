/*
 * Decodes a device's reply to a configuration packet into a result code string. The first byte
 * selects one of two header forms. The authenticated form has its auth code checked against one
 * computed with the caller's key, after which v3 boots and uptime fields are read. The plain form
 * carries only a one-byte key. In both forms the rest of the packet is xor-decoded with that key.
 * The next byte gives direction, error flag, protocol level and command, and the level picks the
 * V1, V2 or V3 reader that extracts the code.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.except.BufferNotEnoughException;
import com.selletra.mcu.core.protocol.PdncProtocol;
import com.selletra.mcu.core.protocol.PdncProtocolV1;
import com.selletra.mcu.core.protocol.PdncProtocolV2;
import com.selletra.mcu.core.protocol.PdncProtocolV3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("pndcconfigresppayloadparser")
public class PdncConfigRespPayloadParser extends PdncAbstractParser implements PdncRespParser {
	private final Logger logger = LoggerFactory.getLogger(PdncConfigRespPayloadParser.class);
	private String logPrefix = "PdncConfigRespPayloadParser::";
	/**
	 * Too-short input rethrows BufferNotEnoughException and NumberFormatException is rethrown. Any
	 * other failure, such as null data or an unknown protocol level, is swallowed and leaves
	 * code_str at "-1".
	 */
	@Override
	public PdncParsedResult parse(byte[] data,byte[] key_from_digit_sign,String source) throws BufferNotEnoughException, NumberFormatException  {
		String code_str = "-1";
		PdncParsedResult result = new PdncParsedResult();
		try {
			int pos = 0;
			if(data.length <= pos) throw new BufferNotEnoughException();
			
			int authcodetype = 0;
			int encry = 0;
			/** v3 **/
			StringBuffer v3boots = new StringBuffer();
			StringBuffer v3uptime = new StringBuffer();
			
			// data[pos] is a signed byte, so this equals 1 only when the top two bits are 01. A
			// byte with its high bit set sign-extends to a large value and takes the else branch.
			authcodetype = (data[pos] >>> 6);
			if(authcodetype == 1) {
				/** extract authentication stuff **/
				
				encry = (data[pos] >>> 4) & 0b0011;
				// The header checks in this branch only log and set code_str. Parsing continues,
				// and code_str is overwritten at the end.
				if(encry != 0x01){
					logger.debug("encry code error");
					code_str = "-1";
				}
				int keylen = (data[pos] & 0b00001111);
				if(keylen != 0x01){
					logger.debug("key length error");
					code_str = "-1";
				}
				pos += 1;
				if(data.length <= pos) throw new BufferNotEnoughException();
				byte key = (byte)(data[pos] & 0xFF);
				
				logger.debug("key=" + key);
				pos += 1;
				if(data.length <= pos) throw new BufferNotEnoughException();
				int authcode_len = data[pos] & 0xff;
				
				// The expected auth code comes from encryptPacket with the caller's key, the auth
				// start pos+1 and its length. It is computed before parseAuthCode moves pos past
				// the received code.
				String myAuth_code = encryptPacket(data,key_from_digit_sign,pos+1,authcode_len);
				StringBuffer authcode = new StringBuffer();
				pos = parseAuthCode(data,pos,authcode_len,authcode);
				
				// A mismatch returns at once with "-1", before any payload is decoded.
				if(!authcode.toString().equals(myAuth_code)){
					logger.debug(logPrefix + "auth fail");
					result.code_str = "-1";
					return result;
				}
				/** end **/						
				pos = extractV3Boots(data,pos,v3boots);
				pos = extractV3Uptime(data,pos,v3uptime);

				// The returned array replaces data, so every later read uses the decoded bytes.
				data = xor_data_with_key(pos,data,key);
			}else {
				/** method code has to be 1 **/
				int methodCode = data[pos] >> 4;
				// The signed shift makes this negative when the high bit is set, which fails the
				// check; the failure is only logged.
				if(methodCode != 0x01){
					logger.debug("method code error");
					code_str = "-1";
				}
				/**  secret length have to be 1 **/
				int secretlen = data[pos] & 0b00001111;
				if(secretlen != 0x01){
					logger.debug("key length error");
					code_str = "-1";
				}
				pos += 1;
				if(data.length <= pos) throw new BufferNotEnoughException();
				byte key = (byte)(data[pos] & 0xFF);
				logger.debug("key=" + key);
				
				data = xor_data_with_key(pos,data,key);
			}
			
			// The control byte follows the key, or the v3 fields in the authenticated form.
			pos += 1;
			if(data.length <= pos) throw new BufferNotEnoughException();
			byte second_byte = data[pos];
			
			// Example: 0xA3 gives direction 1, error 0, level 2 (so V3) and command 3.
			int dir = (second_byte & 0b10000000) >>> 7;
			int err = (second_byte & 0b01000000) >>> 6;
			int protocol_ver_level = (second_byte & 0b00110000) >>> 4;
			int cmd = (second_byte & 0b00001111);
						
			logger.debug(logPrefix + "receive: direction="+dir+" error=" + err + " protocol level=" + protocol_ver_level + "command=" + cmd);
			
			/**  direction have to be response**/
			if(dir != 0x01){
				logger.debug("direction error");
				code_str = "-1";
			}

			PdncProtocol pdncProtocol = null;
			switch(protocol_ver_level){
				case 0x00:
					pdncProtocol = new PdncProtocolV1();
					logger.debug(logPrefix +"use version 1");
					break;
				case 0x01:
					pdncProtocol = new PdncProtocolV2();
					logger.debug(logPrefix +"use version 2");
					break;
				case 0x02:
					pdncProtocol = new PdncProtocolV3();
					logger.debug(logPrefix +"use version 3");
					break;
			}
			// Level 3 leaves pdncProtocol null. extractCode below then throws, the generic catch
			// swallows it, and the result keeps "-1".
			if(pdncProtocol == null) code_str = "-1";
			
			StringBuffer ret = new StringBuffer();
			ret.setLength(0);
			pos = pdncProtocol.extractCode(data,pos,ret);
			code_str = ret.toString();
		} catch (BufferNotEnoughException e) {
			logger.debug(e.getMessage());
			// A fresh exception is thrown, so the original message survives only in the debug log.
			throw new BufferNotEnoughException();
		}catch (NumberFormatException e){
			throw new NumberFormatException();
		}catch(Exception objEx){
		}
		result.code_str = code_str;
		return result;
	}

}
