/*
 * Sends a byte payload to remote hosts over UDP with a MINA datagram connector and keeps one
 * session record per target IP. Replies are read back from those records. A datagram acceptor on
 * the same port is set up alongside and receives this sender through its handler. The call order
 * is setup (run once by Spring), then start_tracsection, then submit for each host, then
 * get_patrtial_result as often as needed, and finally end_transection, which closes every session
 * and frees the port.
 */
package com.selletra.mcu.core.task;

import com.selletra.mcu.core.Property;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.PostConstruct;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Service;

@Service("pndcpackersender")
@Import({AcceptorHandler.class,ConnectorHandler.class})
public class PdncPacketSender {

	private final Logger logger = LoggerFactory.getLogger(PdncPacketSender.class);
	
	public NioDatagramConnector connector;
	public NioDatagramAcceptor acceptor;
	// Keyed by target IP, with a put replacing any earlier record for the same IP. It is null
	// until start_tracsection runs, so submit must not be called before that; end_transection
	// leaves a new empty map behind.
	public ConcurrentHashMap<String,MyIoSession> sessions;
	
	
	@Autowired(required=true)
	private AcceptorHandler acceptor_handler;
	
	@Autowired(required=true)
	private ConnectorHandler coonector_handler;
	
	// Runs once after both handlers are injected, so the handlers are non-null here. The logging
	// filter is added only to the acceptor's chain, so only inbound-side session events and
	// messages are logged at INFO.
	@PostConstruct
	public void setup(){
		connector = new NioDatagramConnector();
		connector.setHandler(coonector_handler);
		
		acceptor  = new NioDatagramAcceptor();
		acceptor_handler.set_sender(this);
		acceptor.setHandler(acceptor_handler);
		
		DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
		LoggingFilter logging_filter  = new LoggingFilter();
		logging_filter.setSessionOpenedLogLevel(LogLevel.INFO);
		logging_filter.setSessionCreatedLogLevel(LogLevel.INFO);
		logging_filter.setSessionClosedLogLevel(LogLevel.INFO);
		logging_filter.setSessionIdleLogLevel(LogLevel.INFO);
		logging_filter.setMessageSentLogLevel(LogLevel.INFO);
		logging_filter.setExceptionCaughtLogLevel(LogLevel.INFO);
		logging_filter.setMessageSentLogLevel(LogLevel.INFO);
		logging_filter.setMessageReceivedLogLevel(LogLevel.INFO);
		
		chain.addLast("acceptorlogger", logging_filter);		
		DatagramSessionConfig dcfg = acceptor.getSessionConfig();
		dcfg.setReuseAddress( true );
		
	}

	// A bind failure is only printed, so the caller cannot tell whether the port is listening. The
	// map is still recreated, which drops records from any earlier round.
	public void start_tracsection() {
		sessions  = new ConcurrentHashMap<>();
		try {
			acceptor.bind( new InetSocketAddress(Property.PDNC_PORT));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	// The wait blocks the caller for at most 30000 ms. The listener is then added to a future that
	// is usually already complete, and MINA runs it at once in that case. On connect it stores a
	// fresh record with both flags false and sends the data. The return value only says the
	// attempt has finished, not that it connected.
	public boolean submit(final String ip,final byte[] data) {
		ConnectFuture connFuture = connector.connect( new InetSocketAddress(
				ip,Property.PDNC_PORT ));
		connFuture.awaitUninterruptibly(30000);
		ConnectFuture re_future = connFuture.addListener(new IoFutureListener<ConnectFuture>() 
		    {
		        public void operationComplete( ConnectFuture future ) 
		        {
		            if( future.isConnected() )
		            {
		                IoSession session = future.getSession();
		                // Idle time here is in seconds, so after 5 seconds without reads or writes
		                // the session reports idle in both directions.
		                session.getConfig().setBothIdleTime(5);
		                MyIoSession my_session  = new MyIoSession();
		                my_session.session = session;
		                my_session.has_resp = false;
		                my_session.has_pushed = false;
		                sessions.put(ip,my_session);
		                // The record must be in the map before sendData, because sendData looks
		                // the session up by IP.
		                sendData(ip,data);
		            }
		            else
		            {
		                logger.debug(ip + " can not conneccct!");
		            }
		        }
		    });
		return re_future.isDone();
	}
	
	
	// Only hosts whose record has has_resp set appear in the result, while every session is closed
	// whether or not it replied. Unbinding afterwards means start_tracsection must run again
	// before the next round.
	public Map<String,byte[]> end_transection() {
		final Map<String,byte[]> map =new HashMap<>();		
		sessions.forEach(new BiConsumer<String, MyIoSession>() {
			@Override
			public void accept(String key, MyIoSession value) {
				if(value.has_resp){
					map.put(key, value.rec_data);
				}
				value.session.closeNow();
			}
		});
		sessions.clear();
		sessions = null;
		sessions =new ConcurrentHashMap<>();
		acceptor.unbind(new InetSocketAddress(Property.PDNC_PORT));
		return map;
	}
	// Reads the same records without closing or removing them, so it can be polled while replies
	// are still arriving.
	public Map<String,byte[]> get_patrtial_result()
	{
		final Map<String,byte[]> map =new HashMap<>();		
		sessions.forEach(new BiConsumer<String, MyIoSession>() {
			@Override
			public void accept(String key, MyIoSession value) {
				if(value.has_resp){
					map.put(key, value.rec_data);
				}
			}
		});
		return map;
	}
	
	
	// The buffer is sized exactly to the payload.
	private void sendData(String ip,byte[] data) {
		logger.debug(data.toString());
		IoBuffer buffer = IoBuffer.allocate(data.length);
		buffer.put(data);
		// After the flip, position is 0 and the limit equals data.length, so write sends exactly
		// the payload bytes.
		buffer.flip();
		sessions.get(ip).session.write(buffer);
	}

}
