/*
 * Splits media objects into payloads and packs them into the AsfFile's single reusable
 * MediaPacket, writing the packet out each time it is judged full. addMediaObject drives the loop
 * and createPayload recycles Payload instances from a pool. packetize decides each payload's size
 * and whether the packet must be closed, and flush writes the last, partly filled packet.
 */
package asf;

import java.util.ArrayList;

public class AsfPacketizer{
	private AsfFile asfFile;
	private MediaPacket mp;
	private int numberOfPayloadInUse;
	
	private int payloadHeaderLength = 17;
	private ArrayList payloadPool;

	private int mpPacketSize;
	/**
	 * Slack in bytes: if the space left after a payload would be under this, the packet is closed
	 * instead of waiting for another payload.
	 */
	private int margin = 30;
	private int maxDataSizeOfSinglePayload;
	private int maxDataSizeOfMultiplePayload;
	
	private boolean packetIsFull;
	
	public AsfPacketizer(AsfFile asfFile){
		this.asfFile = asfFile;
		mp = asfFile.getMediaPacket();
		mp.makeOrdinarySetting();
		mpPacketSize = mp.getObjectSize();
		// Capacities are the packet size minus fixed overheads, so a 3200-byte packet allows 3174
		// bytes in a single payload and 3154 with multiple payloads.
		maxDataSizeOfSinglePayload = mpPacketSize-26;
		maxDataSizeOfMultiplePayload = mpPacketSize-46;
		payloadPool = new ArrayList();
	}
	
	public void addMediaObject(MediaObject mo){
		int objectRestLength;
		// Loops until the object's data is used up; an object with nothing left adds no payload.
		for(objectRestLength = mo.restLength();objectRestLength!=0;){
			Payload payload = createPayload();
			packetize(payload, mo);
			mp.addPayload(payload);
			// A packet holds at most 63 (0x3F) payloads, so reaching that count closes it even
			// when bytes remain.
			if(mp.getNumberOfPayloads()==0x3F){
				packetIsFull = true;
			}
			objectRestLength = mo.restLength();
			if(packetIsFull){
				// The packet must be written before the reset, and the pool index is rewound only
				// afterwards, because the same payloads are reused for the next packet.
				asfFile.writeMediaPacketToFile();
				mp.reset();
				mp.updateSendTime();
				numberOfPayloadInUse = 0;
			}
		}
	}
	
	/**
	 * Writes the current packet as it stands; call it after the last media object so a partly
	 * filled packet is also written.
	 */
	public void flush(){
		asfFile.writeMediaPacketToFile();
	}
	
	/**
	 * Hands out pooled payloads in order and grows the pool only when every existing one is in use
	 * for the current packet.
	 */
	private Payload createPayload(){
		Payload payload = null;
		if(payloadPool.size()>numberOfPayloadInUse){
			payload = (Payload)payloadPool.get(numberOfPayloadInUse);
		}else{
			payload = new Payload(mp);
			payloadPool.add(payload);
		}
		numberOfPayloadInUse++;
		return payload;
	}
	
	private void packetize(Payload payload, MediaObject mo){
		int size;
		int objectRestLength = mo.restLength();
		// For an empty 3200-byte packet: 5000 bytes left gives a 3174-byte chunk that fills it.
		// 3130 bytes goes in whole and closes it, being within margin of 3154. 1000 bytes goes in
		// whole and leaves it open.
		if(mp.isVacant()){
			if(objectRestLength>=maxDataSizeOfSinglePayload){
				mp.setMultiple(false);
				payload.setMultiple(false);
				mp.setPaddingLengthType(0);
				size = maxDataSizeOfSinglePayload;
				packetIsFull = true;
			}else if(objectRestLength >= maxDataSizeOfMultiplePayload-margin){
				mp.setMultiple(false);
				payload.setMultiple(false);
				size = objectRestLength;
				packetIsFull = true;
			}else{
				mp.setMultiple(false);
				payload.setMultiple(false);
				size = objectRestLength;
				packetIsFull = false;
			}
		}else{
			// A second payload switches the packet to multiple-payload mode, where each payload
			// costs 17 header bytes and padding space can be used for data.
			mp.setMultiple(true);
			payload.setMultiple(true);
			int mpRestLength = mp.restLength();
			payloadHeaderLength = 17;
			int mpPaddingLength = MediaPacket.decodeLengthType(mp.getPaddingLengthType());
			// When the rest of the object plus its header exceeds the free bytes plus padding, the
			// payload takes exactly what fits and padding is set to none.
			if(objectRestLength+	payloadHeaderLength >= mpRestLength+mpPaddingLength){
				
				mp.setPaddingLengthType(0);
				size = mpRestLength+mpPaddingLength-payloadHeaderLength;
				
				packetIsFull = true;	
			}else if(objectRestLength +	payloadHeaderLength >= mpRestLength-margin){
				size = objectRestLength;
				packetIsFull = true;
			}else{
				size = objectRestLength;
				packetIsFull = false;
			}
		}
		
		// The payload is given the object's array, current position and chunk size; advancing the
		// position afterwards shrinks restLength so the caller's loop ends.
		payload.setDataArray(mo.getDataArrayRef(), mo.getCurrentDataAddress(), size);
		payload.setValueFromMediaObject(mo);
		mo.setDataAddressFwd(size);
	}
}
