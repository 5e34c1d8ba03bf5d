/*
 * Sends one payload by plain UDP unicast to every address in a range's unicast blocks, on
 * PDNC_PORT. First it counts all addresses into searchSize. Then it hands one sending job per
 * block to the thread pool, starting jobs 300 ms apart. Each job sends to its block's addresses
 * 100 ms apart and decrements the shared count under locker. When the count reaches zero, finish
 * is set and remaining jobs stop after their current send.
 */
package com.selletra.mcu.core.task;

import com.selletra.mcu.core.NetworkDeviceExplorerRange;
import com.selletra.mcu.core.Property;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnicastBlockPacketSpreadTask implements Runnable{

	private NetworkDeviceExplorerRange range ;	
	private ThreadPoolExecutor    	threadPool;
	/**
	 * Set once the countdown hits zero or below. The block loop and every sending job check it to
	 * stop early.
	 */
	private boolean 				finish;
	private Object      			countingLocker;
	private Object    				locker;
	private Integer					searchSize;
	private Integer					maximumSearch;
	private byte[]					data;
	private final Logger logger = LoggerFactory.getLogger(UnicastBlockPacketSpreadTask.class);

	public UnicastBlockPacketSpreadTask(ThreadPoolExecutor threadPool,NetworkDeviceExplorerRange range,boolean finish
	,Object countingLocker,Object locker,Integer searchSize,Integer maximumSearch,byte[] data)
	{
		this.range = range;
		this.threadPool = threadPool;
		this.finish = finish;
		this.countingLocker = countingLocker;
		this.locker = locker;
		this.searchSize = searchSize;
		this.maximumSearch = maximumSearch;
		this.data = data;
	}
	
	@Override
	public void run() {
		// Copying the block list means later changes to the range do not affect this run.
		ArrayList<NetworkDeviceExplorerRange.UnicastIpBlock>tmpBlocks = new ArrayList<NetworkDeviceExplorerRange.UnicastIpBlock>();
		tmpBlocks.addAll(range.getUnicastBlockIpList());
		
		// maximumSearch grows from its constructor value. Starting at 0 with blocks of 3 and 2
		// addresses, it becomes 5, and searchSize is set to 5.
		synchronized(countingLocker)
		{
			for(NetworkDeviceExplorerRange.UnicastIpBlock block:tmpBlocks)
			{
				maximumSearch+= block.getIpList().size();
			}
			searchSize = maximumSearch;
		}
		
		for(final NetworkDeviceExplorerRange.UnicastIpBlock block:tmpBlocks)
		{
			//每个block单播发包报文的线程
			Runnable unicastThread = new Runnable()
			{
				@Override
				public void run() {
					DatagramSocket dsocket = null;
					try {
						dsocket = new DatagramSocket();
						dsocket.setBroadcast(false);
					} catch (SocketException e1) {
						e1.printStackTrace();
						logger.debug(e1.getMessage());
						return;
					}
					for(String remoteAddress:block.getIpList())
					{
						// The count drops before the send, so the fifth address in that example is
						// still sent before finish stops its job.
						synchronized(locker)
				    	{
							Integer old_size = searchSize;
							searchSize--;
							if(searchSize == 0 || searchSize<0){
								finish = true;
							}
				    	}
						try {
							InetAddress address = InetAddress.getByName(remoteAddress);
							DatagramPacket packet = new DatagramPacket(data, data.length, address,Property.PDNC_PORT);
							dsocket.send(packet);
						} catch (Exception e) {
							e.printStackTrace();
							logger.debug(e.getMessage());
						}

						// An interrupt during this pause closes the socket and ends only this
						// block's job.
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							dsocket.close();
							e.printStackTrace();
							return;
						}
						if(finish)
						{
							dsocket.close();
							return;
						}
						
					}
					try {
						dsocket.close();
					} catch (Exception e) {
						e.printStackTrace();
						logger.debug(e.getMessage());
					}
				}
			};
			// Checked before each submission, so once the countdown ends no further blocks are
			// started.
			if(finish)
			{
				return;
			}
			executeRunnable(threadPool, unicastThread);
			// The 300 ms gap staggers block jobs. An interrupt stops submission, but jobs already
			// submitted keep running.
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				logger.debug("pdncexpolore interrupt");
				return;
			}
		}
	}
	

	/**
	 * When the pool is null or shut down, or rejects the job, that block is skipped with only a
	 * log line. Its addresses are then never decremented, so finish may stay false.
	 */
	private  void executeRunnable(ThreadPoolExecutor threadPool ,Runnable runnable){
		if(threadPool==null || threadPool.isShutdown()){
			logger.debug("thread pool is null or shutdown");
			return;
		}
		try {
			threadPool.execute(runnable);
		} catch (RejectedExecutionException re) {
			re.printStackTrace();
			logger.debug("PDNC RejectedExecutionException");
		}catch (Exception e) {
			logger.debug("other exception: "+e.getMessage());
		}
    }
}
