/*
 * Measures bridge bandwidth over the admin connection in both directions and keeps the results in
 * a shared statistics object. When the bridge reaches running status, an hourly timer starts a
 * check cycle. Each step sends a SYN, then 4^(step-1) copies of one fixed random data message,
 * then a FIN that carries the step, a local start mark and the byte count. The receiving consumer
 * echoes the FIN back as a response. The sender then either records its outbound speed and sends
 * an INFO so the peer can record inbound speed, or runs the next, larger step. A client that
 * finishes asks the other side to run its own cycle.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.util.StringFormatUtil;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.log.JxLogger;
import com.obmevel.util.thread.JxTimer;
import com.obmevel.util.thread.JxTimerListener;
import com.obmevel.wallcooler.core.bridge.admin.BridgeAdminMsg;
import com.obmevel.wallcooler.core.service.WCService;

public class BridgeSpeedChecker { 

	private JxLogger logger = new JxLogger();
	private static final String LOG_TAG = "CheckSpeed";
	
	private StringFormatUtil stringFormatter = new StringFormatUtil();
	
	/**
	 * One hour, which is 3,600,000 ms.
	 */
	public static final long DEFAULT_TIMER_FREQUENCY = 1 * 60 * 60 * 1000; // Per one Hour
	/**
	 * Last step whose result is taken regardless of duration; step 6 sends 4^5 = 1024 data
	 * messages.
	 */
	public static final int DATA_BLOCK_MAX_COUNT = 6;
	public static final int DATA_BLOCK_SIZE = 8000;
	/**
	 * A step's round trip must take longer than this for its result to be recorded; a faster step
	 * moves on to the next one.
	 */
	public static final int DATA_BLOCK_MIN_DURATION = 150; // 150 Miliseconds

	public static final int MSG_TYPE_CHECK_SPEED_SYN = 1;
	public static final int MSG_TYPE_CHECK_SPEED_DAT = 2;
	public static final int MSG_TYPE_CHECK_SPEED_FIN = 3;
	public static final int MSG_TYPE_CHECK_SPEED_INFO = 4;
	public static final int MSG_TYPE_CHECK_SPEED_REQUEST = 5;

	
	public static final String MESSAGE_CONSUMER_ID = "SpeedChecker";
		
	private BridgeSpeedCheckerStatistics stats = new BridgeSpeedCheckerStatistics();
	private JxTimer timer = null;
	private Bridge bridge = null;
	private BridgeAdminMsg synMsg = null;
	private BridgeAdminMsg datMsg = null;
	private BridgeAdminMsg infoMsg = null;
	private BridgeAdminMsg requestMsg = null;

	/**
	 * Full size of the data message including its random payload, set once in prepareAdminMessages
	 * and multiplied by the message count in each step.
	 */
	private int payloadSize = 0;

	private BridgeAdminMsg finMsg = null;
	private boolean started = false;
	
	public BridgeSpeedChecker(Bridge bridge){
		this.bridge = bridge;
		prepareAdminMessages();

		// Registers under MESSAGE_CONSUMER_ID, the same destination ID every outgoing message
		// carries, so the peer's copy of this class receives them.
		getBridge().getAdminConnection().addMessageConsumer(
				MESSAGE_CONSUMER_ID, new AdminMessageConsumer());
		getBridge().addBridgeListener(new BridgeWatcher());
		
	}

	public BridgeSpeedCheckerStatistics getStats(){
		return stats;
	}
	public Bridge getBridge() {
		return bridge;
	}

	private void startChecking(){
		// Repeated running notifications must not create a second timer.
		if (started)
			return;
		logger.logFine("Start", "OK");
		started = true;
		
		timer = new JxTimer(true, true);
		timer.setTimeout(DEFAULT_TIMER_FREQUENCY); 
		timer.addTimerListener(new TimerWatcher());
		timer.start();
	}
	
	public boolean isStarted(){
		return started;
	}
	
	private void stopChecking(){
		logger.logFine("Stop", "OK");
		started = false;
		
		// stopChecking is only called after isStarted succeeds, so timer is set here; a later
		// startChecking builds a new timer.
		timer.stop();
		timer = null;
		
		getStats().updateStatus(BridgeSpeedCheckerStatistics.DIRECTION_IN, 
				BridgeSpeedCheckerStatistics.STATUS_NOT_AVAILABLE);
		getStats().updateStatus(BridgeSpeedCheckerStatistics.DIRECTION_OUT, 
				BridgeSpeedCheckerStatistics.STATUS_NOT_AVAILABLE);
	}
	
	private BridgeAdminConnection getAdminConnection(){
		return getBridge().getAdminConnection();
	}
	
	private void prepareAdminMessages(){
		// Each message is built only while its field is null, so the objects are reused for every
		// cycle and only their parameters change.
		if (synMsg == null){
			synMsg = new BridgeAdminMsg();
			synMsg.setDestinationID(MESSAGE_CONSUMER_ID);
			synMsg.setIsRequest(true);
			synMsg.setType(MSG_TYPE_CHECK_SPEED_SYN);
		}
		
		if (datMsg == null){
			datMsg = new BridgeAdminMsg();
			datMsg.setDestinationID(MESSAGE_CONSUMER_ID);
			datMsg.setIsRequest(true);
			datMsg.setType(MSG_TYPE_CHECK_SPEED_DAT);
			
			datMsg.getDefaultParam().setParamData(createRandomPayload(DATA_BLOCK_SIZE));
			// Read after the payload is set, so the size includes both the data block and the
			// message's own fields.
			payloadSize = datMsg.getSize();
		}
		
		if (finMsg == null){
			finMsg = new BridgeAdminMsg();
			finMsg.setDestinationID(MESSAGE_CONSUMER_ID);
			finMsg.setIsRequest(true);
			finMsg.setType(MSG_TYPE_CHECK_SPEED_FIN);
		}
		
		if (infoMsg == null){
			infoMsg = new BridgeAdminMsg();
			infoMsg.setDestinationID(MESSAGE_CONSUMER_ID);
			infoMsg.setIsRequest(true);
			infoMsg.setType(MSG_TYPE_CHECK_SPEED_INFO);
		}
		
		if (requestMsg == null){
			requestMsg = new BridgeAdminMsg();
			requestMsg.setDestinationID(MESSAGE_CONSUMER_ID);
			requestMsg.setIsRequest(true);
			requestMsg.setType(MSG_TYPE_CHECK_SPEED_REQUEST);
		}
	}
	
	private byte[] createRandomPayload(int size){
		byte[] block = new byte[size];
		for(int i = 0; i < size; i++){
			// Math.random() * 256 lies in [0, 256), and the byte cast maps 128..255 onto -128..-1.
			block[i] = (byte) (Math.random() * 256);
		}
		return block;
	}
	
	public void forceCheckSpeed(){
		if (getBridge().isRunning()){
			// Wakes the timer early only when neither direction is processing, so a manual or
			// remote request cannot start a cycle that overlaps a running one.
			if (getStats().getStatus(BridgeSpeedCheckerStatistics.DIRECTION_IN) != 
				BridgeSpeedCheckerStatistics.STATUS_PROCESSING)
				if (getStats().getStatus(BridgeSpeedCheckerStatistics.DIRECTION_OUT) != 
					BridgeSpeedCheckerStatistics.STATUS_PROCESSING)
					timer.wakeup();
		}
	}
	private void startCheckCycle(){
		// OUT stays processing until the FIN response records a result or a send fails.
		getStats().updateStatus(BridgeSpeedCheckerStatistics.DIRECTION_OUT, 
				BridgeSpeedCheckerStatistics.STATUS_PROCESSING);
		runSpeedCheckStep(1); // Start from first Step
	}
	private void runSpeedCheckStep(int step){
		logger.logFine(LOG_TAG, "Start", 
				"Step", step);
		
		BridgeAdminConnection conn = getAdminConnection();
		
		/*
		 * Send SYN Message
		 * 
		 */
		boolean result = conn.sendAdminMsg(synMsg);
		if (result){
			logger.logFiner(LOG_TAG, "Syn Sent OK");
		}else{
			logger.logWarn(LOG_TAG, "Syn Send Failed");
		}
		// Taken after the SYN and before the data, and carried out and back inside the FIN, so the
		// elapsed time covers the data plus the FIN round trip on this side's clock.
		long startMark = SystemUtil.currentMarkMillis();

		// For example, step 3 sends 4^2 = 16 data messages, totalling 16 * payloadSize bytes.
		int count = (int) Math.pow(4, step - 1); // in 1, 4, 16, 64, 256, 1024
		int size = payloadSize * count;
		
		/*
		 * Send Data Messages
		 * 
		 */
		if (result){
			// Stops at the first failed send, which skips the FIN and marks the cycle failed.
			for (int i = 0; i < count; i++){
				result = conn.sendAdminMsg(datMsg);
				if (!result){
					break;
				}
			}
			if (result){
				logger.logFiner(LOG_TAG, "Dat Sent OK",
						new String[]{"Count", "Size"}, new Object[] {count, size});	
			}else{
				logger.logWarn(LOG_TAG, "Dat Send Failed");
			}
		}
		
		/*
		 * Send Fin Message
		 * 
		 */
		if (result){
			// Putting the step, start mark and size in the FIN lets the echoed response continue
			// the cycle without any state kept here.
			finMsg.getDefaultParam().setParamInt(step);
			finMsg.getDefaultParam().setParamLong(startMark);
			finMsg.getDefaultParam().setParamInt2(size);
			
			result = conn.sendAdminMsg(finMsg);
			if (result){
				logger.logFiner(LOG_TAG, "Fin Sent OK");

			}else{
				logger.logWarn(LOG_TAG, "Fin Send Failed");
			}
		}

		/*
		 * When there were error
		 * (may be next step)
		 */
		if (! result){
			// Failed
			getStats().updateStatus(BridgeSpeedCheckerStatistics.DIRECTION_OUT,
					BridgeSpeedCheckerStatistics.STATUS_FAILED);
		}
		
		logger.logFine(LOG_TAG, "Done.", "Step", step);
		
	}

	/*
	 * Message Consumer
	 */
	class AdminMessageConsumer implements BridgeAdminMessageConsumer{
		@Override
		public void consumeReceivedMessage(BridgeAdminConnection con,
				BridgeAdminMsg msg) {
			// SYN is only logged and DAT is ignored, because data messages exist only to use
			// bandwidth.
			if (msg.getType() == MSG_TYPE_CHECK_SPEED_SYN){
				
				logger.logFiner(LOG_TAG, "Syn Recv OK");
				
			}else if (msg.getType() == MSG_TYPE_CHECK_SPEED_DAT){
				
			}else if (msg.getType() == MSG_TYPE_CHECK_SPEED_FIN){
				// at this point we can calculate speed
				if (msg.isRequest()){
					// the checker is started the check in opposit direction
					// reply with "yes i received the data"
					logger.logFiner(LOG_TAG, "Fin Request Recv OK");
					
					// The same message object is flipped to a response and sent back, keeping the
					// sender's step, start mark and size.
					msg.setIsRequest(false);
					con.sendAdminMsg(msg);
					
				}else{
					// local one received the data
					int step = msg.getDefaultParam().getParamInt();
					long startMark = msg.getDefaultParam().getParamLong();
					int size = msg.getDefaultParam().getParamInt2();
					
					// Elapsed time from the start mark the FIN carried back.
					int duration = SystemUtil.getElapsedMillis(startMark);
					
					logger.logFiner(LOG_TAG, "Fin Response recv OK",
							new String[]{"Step", "Duration", "Size"}, 
								new Object[] {step, duration, size});

					// For example, step 2 at 90 ms moves on to step 3 with 16 messages, while step
					// 4 at 200 ms is recorded; step 6 is recorded however fast it was.
					if ((duration > DATA_BLOCK_MIN_DURATION) || (step >= DATA_BLOCK_MAX_COUNT)){
						// so much...
						
						getStats().updateStatistics(
								BridgeSpeedCheckerStatistics.DIRECTION_OUT, 
								duration, size);
						
						logger.logFine(LOG_TAG, "Out Speed Check OK", "Speed",
								stringFormatter.formatBdth(getStats().getLastSpeed(
										BridgeSpeedCheckerStatistics.DIRECTION_OUT),
										true));
						
						// The size goes into the long parameter; the INFO branch reads it back
						// with a cast to int.
						infoMsg.getDefaultParam().setParamInt(duration);
						infoMsg.getDefaultParam().setParamLong(size);
						
						getAdminConnection().sendAdminMsg(infoMsg);
						
						/*
						 * start the check in opposite direction 
						 * with client
						 */
						if (getAdminConnection().isClient()){
							// Only the client asks, so the server's reverse cycle ends without
							// sending another request back.
							getAdminConnection().sendAdminMsg(requestMsg); // request to check
						}
							
					}else{
						// Continue next Step 
						runSpeedCheckStep(step + 1);
					}
				}
				
			}else if (msg.getType() == MSG_TYPE_CHECK_SPEED_INFO){
				logger.logFiner(LOG_TAG, "Info Recv OK");

				int duration = msg.getDefaultParam().getParamInt();
				// Here the peer's outbound figures become this side's inbound ones.
				int length = (int) msg.getDefaultParam().getParamLong();
				
				getStats().updateStatistics(
						BridgeSpeedCheckerStatistics.DIRECTION_IN, 
						duration, length);
				
				logger.logFine(LOG_TAG, "In Speed Check OK", "Speed",
						stringFormatter.formatBdth(getStats().getLastSpeed(
								BridgeSpeedCheckerStatistics.DIRECTION_IN),
								true));
				
			}else if (msg.getType() == MSG_TYPE_CHECK_SPEED_REQUEST){
				// Goes through forceCheckSpeed's checks, so nothing happens if the bridge is not
				// running or a direction is still processing.
				forceCheckSpeed();
				
			}
		}
		
	}
	
	class TimerWatcher implements JxTimerListener{
		@Override
		public void onTimer() {
			// Every timer tick starts a new cycle from step 1.
			startCheckCycle();
		}
	}
	
	class BridgeWatcher implements BridgeListener{

		@Override
		public void onSettingsChanged(Bridge bridge) {
		}

		@Override
		public void onServiceRegistered(Bridge bridge, WCService service) {
		}

		@Override
		public void onServiceUnregistered(Bridge bridge, WCService service) {
		}

		@Override
		public void onStatusChanged(Bridge bridge, int oldStatus, int newStatus) {
			// Any status other than running stops the timer and resets both directions to not
			// available.
			if (newStatus == Bridge.STATUS_RUNNING){
				// bridge is running, begin the check...
				startChecking();
			}else{
				// stop the test 
				// cancel the current check cycle
				if (isStarted())
					stopChecking();
			}
				
		}

	}
}
