/*
 * Static helpers for network work: collecting broadcast addresses from a fresh interface scan,
 * reading a 32-bit big-endian value, and formatting bytes as hex or as dash-separated MAC text.
 */
package com.selletra.mcu.utility;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Network {

    public static final int	MAX_PACKET_SIZE = 65507;
    public static final int UNSIGNED = 0xff;

    private static final Logger logger = LoggerFactory.getLogger(Network.class);
    
    public static List<InetAddress> get_broadcast_addresses() {
        List<InetAddress> broadcasts = new ArrayList<InetAddress>();
        // Each call rescans the interfaces through a new LocalNetworkInfo; a broadcast string that
        // fails to resolve is logged and skipped.
        for ( NetInterface netInterface : LocalNetworkInfo.getInstance().getAllNetworkInterfaces()) {
            InetAddress broadcast;
            try {
                broadcast = InetAddress.getByName(netInterface.getBroadcastAddress());
                broadcasts.add(broadcast);
            }catch (IOException e) {
                logger.debug( e.getMessage() );
            }
        }

        return broadcasts;
    }

    /**
     * Reads the first four bytes high byte first as an unsigned value, so {192,168,1,5} gives
     * 0xC0A80105, which is 3232235781; an array shorter than four bytes throws.
     */
    public static long ntohl(byte[] x){
        long res = 0;
        for (int i = 0; i < 4; ++i) {
            res <<= 8;
            res |= (x[i] & 0xff);
        }
        return res;
    }

    static final String HEX_TABLE = "0123456789ABCDEF";
    public static String toHex( byte b ){
        return ( "" + HEX_TABLE.charAt( ( b >> 4 ) & 0x0f )	+
                HEX_TABLE.charAt( b & 0x0f ) );
    }

    private static int unsignedByteToInt( byte b ) {
        return b & UNSIGNED;
    }

    /**
     * Inserts a dash after each pair of lowercase hex digits except the last pair, so bytes 00 1A
     * 2B become 00-1a-2b.
     */
    public static String byteToMac( byte[] buf ){
        String macHex = asMacHex( buf );

        StringBuffer mac = new StringBuffer();
        int count = 1;
        for( int i = 0; i < macHex.length(); i++ ){
            mac.append( macHex.charAt( i ) );
            if( count != 0 && count % 2 == 0 && i != macHex.length() - 1 )
                mac.append( "-" );
            count++;
        }

        return mac.toString();
    }

    public static String asMacHex(byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            // Pads bytes below 0x10 with a leading zero, so every byte takes exactly two
            // characters.
            if ((buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Long.toString(buf[i] & 0xff, 16));
        }

        return strbuf.toString();
    }
}
