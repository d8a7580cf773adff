/*
 * Holds the description of one ASF stream: its number, audio or video type, bitrate, codec and
 * picture size.
 */
package asf;

public class AsfStream{
	public static final int ASF_VIDEO = 1;
	public static final int ASF_AUDIO = 2;
	private MediaObject mediaObject;
	
	private int streamNumber;
	private int streamType;
	private int bitrate;
	private String codec;
	private int width;
	private int height;
	
	public AsfStream(){
		
	}
	
	/**
	 * Only ASF_AUDIO or ASF_VIDEO is kept; any other value leaves the type at 0.
	 */
	public AsfStream(int streamType){
		if(streamType==ASF_AUDIO){
			this.streamType = ASF_AUDIO;
		}else if(streamType==ASF_VIDEO){
			this.streamType = ASF_VIDEO;
		}
	}
	
	/**
	 * Accepts numbers 1 to 127 and reports whether it did; an out-of-range value leaves the
	 * current number unchanged.
	 */
	boolean setStreamNumber(int streamNumber){
		if(streamNumber>0 && streamNumber<0x80){
			this.streamNumber = streamNumber;
			return true;
		}
		return false;
	}
	
	void setStreamType(int streamType){
		this.streamType = streamType;
	}
	
	void setBitrate(int bitrate){
		this.bitrate = bitrate;
	}
	
	public void setCodec(String codec){
		this.codec = codec;
	}
	
	/**
	 * Takes the stream number from the media object without the range check that setStreamNumber
	 * applies.
	 */
	public void setMediaObject(MediaObject mo){
		mediaObject = mo;
		streamNumber = mediaObject.getStreamNumber();
	}
	
	public void setWidth(int width){
		this.width = width;
	}
	
	public void setHeight(int height){
		this.height = height;
	}
	
	int getStreamNumber(){
		return streamNumber;
	}
	
	int getStreamType(){
		return streamType;
	}
	
	int getBitrate(){
		return bitrate;
	}
	
	String getCodec(){
		return codec;
	}
	
	int getWidth(){
		return width;
	}
	
	int getHeight(){
		return height;
	}
}
