/*
 * Holds one media stream's counters and rates: initMemember stores all eight values at once, and
 * the getters return them unchanged.
 */
package us.talnevel.sdk;

public class CallStatsistics {
	/**
	 * States which media type, audio or video, these figures belong to.
	 */
	private Common.MediaType 	mType;
	private long		mPacket_sent;
	private long		mPacket_recv;
	private long		mCum_packet_loss;
	private float		mJitter;
	private float		mDownload_bandwidth;
	private	float		mUpload_bandwidth;
	private float		mRound_trip_delay;
	
	/**
	 * Overwrites every field in one call; until it runs, the counters read zero and getType
	 * returns null.
	 */
	public void initMemember(Common.MediaType type, long packet_sent, long packet_recv, long cum_packet_loss, 
					  		 float jitter, float download_bandwidth, float upload_bandwidth, float round_trip_delay) {
		mType				= type;
		mPacket_sent 		= packet_sent;
		mPacket_recv 		= packet_recv;
		mCum_packet_loss 	= cum_packet_loss;
		mJitter 			= jitter;
		mDownload_bandwidth = download_bandwidth;
		mUpload_bandwidth 	= upload_bandwidth;
		mRound_trip_delay	= round_trip_delay;
	}
	
	public Common.MediaType getType() {
		return mType;
	}
	
	public long getPacket_sent() {
		return mPacket_sent;
	}
	
	public long getPacket_recv() {
		return mPacket_recv;
	}
	
	public long getCum_packet_loss() {
		return mCum_packet_loss;
	}
	
	public float getJitter() {
		return mJitter;
	}
	
	public float getDownload_bandwidth() {
		return mDownload_bandwidth;
	}
	
	public float getUpload_bandwidth() {
		return mUpload_bandwidth;
	}
	
	public float getRound_trip_delay() {
		return mRound_trip_delay;
	}
}
