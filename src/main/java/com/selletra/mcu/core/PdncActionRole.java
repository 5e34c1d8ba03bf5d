/*
 * Defines the operations every device action role provides: composing a packet, sending it to
 * addresses or broadcasting it, taking per-contract settings, and returning partial results. It
 * also has two static helpers. One builds a three-byte query packet with a random one-byte key.
 * The other is a stream collector that cuts elements into fixed-size lists and feeds each list to
 * a downstream collector.
 */
package com.selletra.mcu.core;

import com.selletra.mcu.core.http.req.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

public interface PdncActionRole {
	
	public abstract byte[] compose_packet();
	public abstract SendPdncPacketResult send_packet(Set<String> ips,byte[] packet,int timeout_in_sec);
	public abstract SendPdncPacketResult broadcast_packet(Set<String> ips_wh_want_to_control,byte[] packet,int timeout);
	public abstract void setSpecialsForPdncConfig(String contract_uuid,Config inner_config,byte[] pardora_key);
	public abstract Map<String,NetworkDevice> get_partial_result(String searchtype);
	
	/**
	 * The result is always 3 bytes: 0x11, the key, then a content byte of 0 xor-ed with the key,
	 * so the third byte equals the key.
	 */
	public static byte[] comp_query_packet() {
		
		int headlen = 2;
		int contentlen = 1;
		int authlen = 0;
		int len = headlen+contentlen+authlen;

		int version = 0;
		// Math.random()*1000 lies in [0,1000), and taking it modulo 255 before truncation gives a
		// key from 0 to 254.
		int inkey = (int) (Math.random()*1000%0xff);
		int inemptyspace = 0;
		
		int h = 0x11;
		int b = (version<<7) | inemptyspace;
		
		byte[] arr = new byte[len];
		arr[0] = (byte) h;
		arr[1] = (byte) inkey;
		arr[2] = (byte) b;

		// content bytes after the header are xor-ed with the key
		int count = 0, index = 2;
		while(count < contentlen){
			arr[index + count] = (byte) (arr[index + count] ^ (byte)inkey);
			count++;
		}
		
		return arr;
		
	}
	
	/**
	 * Each full batch goes to the downstream accumulator as soon as it fills, and the finisher
	 * flushes the leftover. With batchsize 3 and inputs 1..7, downstream receives [1,2,3], [4,5,6]
	 * and [7]. A batchsize of zero or less never matches the size check, so every element ends up
	 * in one final list.
	 */
	public static <T, A, R> Collector<T, ?, R> gen_ip_batches(final int batchsize, Collector<List<T>, A, R> downstream) {
		
	    class MySupplier {
	    	
	        List<T> current = new ArrayList<T>();
	        A result = downstream.supplier().get();
	    	
	    }
	    
	    BiConsumer<MySupplier, T> an_accumulator = (ip_batch, ip) -> {
            ip_batch.current.add(ip);
            if (ip_batch.current.size() == batchsize) {
                downstream.accumulator().accept(ip_batch.result, ip_batch.current);
                // A new list is started rather than clearing the old one, because the downstream
                // container may keep a reference to the list just passed.
                ip_batch.current = new ArrayList<>();
            }
        };
        // Merges the two downstream results first, then replays the right side's unfinished
        // elements into the left side so they can complete a left batch.
        BinaryOperator<MySupplier> a_combiner = (ip_batches, ip_batch) -> {
            ip_batches.result = downstream.combiner().apply(ip_batches.result, ip_batch.result);
            for (T ip_list: ip_batch.current) {
                an_accumulator.accept(ip_batches, ip_list);
            }
            return ip_batches;
        };
        Function<MySupplier, R> a_finisher = ip_batch -> {
            if (! ip_batch.current.isEmpty()) {
            	downstream.accumulator().accept(ip_batch.result, ip_batch.current);
            }
            return downstream.finisher().apply(ip_batch.result);
        };
        Supplier<MySupplier> a_supplier = () -> new MySupplier();
        // UNORDERED tells the stream that the batches need not follow encounter order.
        Collector<T, MySupplier, R> new_downstream = 
        		Collector.of(a_supplier, an_accumulator, a_combiner, a_finisher, Collector.Characteristics.UNORDERED);
        return new_downstream;
	}

}
