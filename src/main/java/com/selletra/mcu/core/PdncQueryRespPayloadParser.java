/*
 * Decodes one discovery response into a NetworkDevice, or returns a result whose device is null
 * when the packet is rejected. The first byte chooses an authenticated form or a plain form. The
 * authenticated form's auth code must match one computed from the packet and the caller's key, and
 * it carries v3 boots and uptime. Each form then XORs the rest of the packet with a one-byte key.
 * A token byte then selects protocol V1, V2 or V3, whose extractors read the fields in a fixed
 * order, each returning the next position. A short buffer throws BufferNotEnoughException and bad
 * numbers throw NumberFormatException, both for the caller to handle.
 */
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

@Service("pndcpayloadparser")
public class PdncQueryRespPayloadParser extends PdncAbstractParser implements PdncRespParser {

    private final Logger logger = LoggerFactory.getLogger(PdncQueryRespPayloadParser.class);
    /**
     * Used only in the auth-failure log line.
     */
    private String logPrefix = "PdncPayloadParser::";

    @Override
    public PdncParsedResult parse(byte[] data, byte[] key_from_digit_sign, String source) throws BufferNotEnoughException, NumberFormatException {

        // The device is created up front, so a response with the error flag set comes back as a
        // NetworkDevice with no fields filled, not as null.
        NetworkDevice newDevice = new NetworkDevice();
        PdncParsedResult result = new PdncParsedResult();

        try {
            int pos = 0; // position of data's index
            // An empty array fails at once, before any header bits are read.
            if (data.length <= pos) {
                throw new BufferNotEnoughException();
            }

            int methodCode = 0;
            int encry = 0;

            // Values carried by authentication packets
            StringBuffer v3boots = new StringBuffer();
            StringBuffer v3uptime = new StringBuffer();

            // auth is 1 only when the first byte's top two bits are 01, e.g. 0x51; any other
            // value, including a negative byte, takes the plain branch.
            int auth = data[pos] >>> 6;
            if (auth == 1) {            // ok, we have new AUTH packet
                // Bits 5 and 4 hold the encryption code; for 0x51, (0x51 >>> 4) & 0x03 = 5 & 3 =
                // 1, which is accepted.
                encry = (data[pos] >>> 4) & 0x03;
                if( encry != 1 ) {        // encry code error
                    logger.debug("encry code error");
                    newDevice = null;
                    result.newdevice = newDevice;
                    return result;
                }

                // The low nibble must be 1, because exactly one key byte follows the header byte.
                int keyLength = data[pos] & 0x0F;
                if (keyLength != 1) { // key length error
                    logger.debug("key length error");
                    newDevice = null;
                    result.newdevice = newDevice;
                    return result;

                }

                pos++;

                if (data.length <= pos) {
                    throw new BufferNotEnoughException();
                }

                byte key = (byte) (data[pos] & 0xFF);
                pos++;
                if (data.length <= pos) {
                    throw new BufferNotEnoughException();
                }

                // The byte after the key gives the auth code length; the expected code is computed
                // over the bytes just after it before parseAuthCode moves pos past the code.
                int authCodeLength = data[pos] & 0xFF;

                // here, we compute the original auth. code, based on data and digital signature pointed by 'key_from_digit_sign'
                String myAuthCode = encryptPacket( data, key_from_digit_sign, pos + 1, authCodeLength);
                // get auth from the packet itsself
                StringBuffer authCode = new StringBuffer();
                // parseAuthCode copies the packet's own auth code into authCode and returns the
                // position after it.
                pos = parseAuthCode(data, pos, authCodeLength, authCode);

                // Check my auth code should equals to the auth code from the packet itsself
                if (authCode.toString().equals(myAuthCode) == false) {        // auth fail
                    logger.debug(logPrefix + "auth fail");
                    newDevice = null;
                    result.newdevice = newDevice;
                    return result;
                }

                // parse V3 boots and v3uptime
                pos = extractV3Boots( data, pos, v3boots);
                // Boots and uptime are read before the XOR, which starts at the position after
                // them, so they are read as sent.
                pos = extractV3Uptime( data, pos, v3uptime);
                // xor the current data with key
                data = xor_data_with_key(pos, data, key);

            } else { // auth =0 , don't do auth
                // In the plain form the high nibble is the method code; 0x11 gives method 1 and
                // key length 1, the only accepted pair.
                methodCode = data[pos] >> 4;
                if( methodCode != 1 ) {        // method code error
                    logger.debug("method code error");
                    newDevice = null;
                    result.newdevice = newDevice;
                    return result;
                }

                int keyLength = data[pos] & 0x0F;
                if (keyLength != 1) { // key length error
                    logger.debug("key length error");
                    newDevice = null;
                    result.newdevice = newDevice;
                    return result;

                }

                pos++;

                if (data.length <= pos) {
                    throw new BufferNotEnoughException();
                }

                // The key byte sits right after the header byte, and the XOR starts from its
                // position.
                byte key = (byte) (data[pos] & 0xFF);

                // xor the current data with key
                data = xor_data_with_key(pos, data, key);
            }

            // In both branches pos now points at the last header byte read, so this step moves it
            // to the token byte.
            pos++;

            if (data.length <= pos) {
                throw new BufferNotEnoughException();
            }

            // Get the sub-command
            byte token = data[pos];
            // Token bits split as direction, error, protocol and command; 0x91 gives direction 1,
            // error 0, protocol 1 (V2), command 1.
            int direction = (token & 0x80) >>> 7;
            int error = (token & 0x40) >>> 6;
            int protocol = (token & 0x30) >>> 4;
            int command = token & 0x0F;

            // Only responses, direction bit 1, are accepted; a query echoed back is rejected here.
            if (direction != 1) { // direction error

                logger.debug("direction error");
                newDevice = null;
                result.newdevice = newDevice;
                return result;
            }

            PdncProtocol pdncProtocol = null;

            // Protocol value 3 has no case, so it falls to the unknown-protocol rejection below.
            switch (protocol) {
                case 0x00:
                    pdncProtocol = new PdncProtocolV1();
                    break;
                case 0x01:
                    pdncProtocol = new PdncProtocolV2();
                    break;
                case 0x02:
                    pdncProtocol = new PdncProtocolV3();
                    break;
            }

            if (pdncProtocol == null) { // unknown protocol
                newDevice = null;
                result.newdevice = newDevice;
                return result;
            }

            // Bit[6] is the error flag: error == 0 means the response carries no error
            if (error == 0) {

                StringBuffer macBuffer = new StringBuffer();
                // The extractors must run in this order, because each reads at the position the
                // previous one returned and the protocol version sets the layout.
                pos = pdncProtocol.extractMac(data, pos, macBuffer);

                StringBuffer dhcpBuffer = new StringBuffer();
                pos = pdncProtocol.extractDhcp(data, pos, dhcpBuffer);

                StringBuffer ipBuffer = new StringBuffer();
                pos = pdncProtocol.extractIp(data, pos, ipBuffer);

                StringBuffer subnetBuffer = new StringBuffer();
                pos = pdncProtocol.extractSubnetMask(data, pos, subnetBuffer);

                StringBuffer gatewayBuffer = new StringBuffer();
                pos = pdncProtocol.extractGateway(data, pos, gatewayBuffer);

                StringBuffer firmwareBuffer = new StringBuffer();
                pos = pdncProtocol.extractFirmware(data, pos, firmwareBuffer);

                StringBuffer uptimeBuffer = new StringBuffer();
                pos = pdncProtocol.extractUptime(data, pos, uptimeBuffer);

                StringBuffer nameBuffer = new StringBuffer();
                pos = pdncProtocol.extractName(data, pos, nameBuffer);

                StringBuffer locationBuffer = new StringBuffer();
                pos = pdncProtocol.extractLocation(data, pos, locationBuffer);

                StringBuffer contactBuffer = new StringBuffer();
                pos = pdncProtocol.extractContact(data, pos, contactBuffer);

                StringBuffer classBuffer = new StringBuffer();
                pos = pdncProtocol.extractClass(data, pos, classBuffer);

                StringBuffer timestampBuffer = new StringBuffer();
                pos = pdncProtocol.extractTimestamp(data, pos, timestampBuffer);

                // The modified time is the moment of parsing, not a time carried in the packet.
                newDevice.modifiedtime = TimeTools.get_time_now_str_in_sec();

                newDevice.ip = ipBuffer.toString();
                newDevice.location = locationBuffer.toString();
                newDevice.mac = macBuffer.toString();
                newDevice.name = nameBuffer.toString();
                newDevice.fw = firmwareBuffer.toString();
                newDevice.netmask = subnetBuffer.toString();
                newDevice.gateway = gatewayBuffer.toString();
                String use_dhcp_string = dhcpBuffer.toString();

                // Only the exact text "1" turns DHCP on; any other value, including empty, means
                // static addressing.
                if (use_dhcp_string.equals("1")) {
                    newDevice.usedhcp = true;
                } else {
                    newDevice.usedhcp = false;
                }

                newDevice.contact = contactBuffer.toString();
                // Without a protocol uptime the v3 uptime is used, and without that (the
                // unauthenticated path) the timestamp.
                if (!uptimeBuffer.toString().isEmpty()) {
                    // If all three sources are empty, parsing the empty timestamp throws
                    // NumberFormatException and the whole response is dropped by the caller.
                    newDevice.uptime = Long.parseLong(uptimeBuffer.toString());
                } else if (!v3uptime.toString().isEmpty()) {
                    newDevice.uptime = Long.parseLong(v3uptime.toString());
                } else {
                    newDevice.uptime = Long.parseLong(timestampBuffer.toString());
                }

                if (!contactBuffer.toString().isEmpty()) {
                    newDevice.contact = contactBuffer.toString();
                }
                if (! classBuffer.toString().isEmpty()) {
                    // Every numeric class value ends up as the type, so 0, 1, 2 and any other
                    // number are stored as parsed; non-numeric text throws.
                    int type = Integer.parseInt(classBuffer.toString());
                    if (type == 0) {
                        newDevice.type = 0;
                    }else if (type == 1) {
                        newDevice.type = 1;
                    }else if (type == 2) {
                        newDevice.type = 2;
                    } else {
                        // other
                        newDevice.type = type;
                    }
                }else {
                    // No class field: derive the type from the MAC address
                    // Reads character 9 of the MAC text; a shorter MAC leaves type unset. Only
                    // upper-case hex letters match, and any other character leaves type unset.
                    char macType  = macBuffer.length() > 9 ? macBuffer.charAt(9) : ' ';
                    // For MAC text like 00:11:22:8A:..., index 9 is '8', which gives type 0.
                    if ( macType == '0' || macType == '8' || macType == 'C')
                        newDevice.type = 0;
                    else if ( macType == '4' || macType == '9' || macType == 'D')
                        newDevice.type = 1;
                }
                // On the plain path these stay empty strings, since only the authenticated branch
                // fills them.
                newDevice.v3uptime = v3uptime.toString();
                newDevice.v3boots = v3boots.toString();
            }
        } catch (BufferNotEnoughException e) {
            // Both handlers throw fresh exceptions, so the caller sees the exception type without
            // the original message.
            logger.debug(e.getMessage());
            throw new BufferNotEnoughException();
        } catch (NumberFormatException e) {
            throw new NumberFormatException();

        }

        // Reached when the error flag is set or all fields parsed; rejected packets have already
        // returned with a null device.
        result.newdevice = newDevice;
        return result;
    }
}
