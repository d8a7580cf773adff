/*
 * Converts an AVI's video chunks into ASF media objects and, when an MP3 file is given, copies its
 * audio chunks unchanged into that file. The constructor sizes packets from the AVI's video bit
 * rate, sets up one video stream and the output files, and writes the first header. run then walks
 * the chunks in file order, passing video to the packetizer while timing each frame. Finally it
 * flushes the packets, closes the file and rewrites the header fields that depend on packet count,
 * duration and peak rate, reporting progress and completion to the CyvaTor passed in.
 */
package cyvator;

import asf.AsfFile;
import asf.AsfPacketizer;
import asf.AsfStream;
import asf.BitmapInfoHeader;
import asf.MediaObject;

import avi.AviData;
import avi.AviFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class Avi2AsfMp3Converter implements Runnable{
	private AviFile aviFile;
	private AsfFile asfFile;
	private File mp3File;
	private CyvaTor wmvServer;
	
	
	private BufferedOutputStream bos;

	private AsfStream videoStream;
	private AsfStream audioStream;
	
	private MediaObject mo_video;
	private MediaObject mo_audio;
	
	private AsfPacketizer packetizer;
		
	private boolean convertVideo = true;
	private boolean convertAudio = true;
	
	/**
	 * Presentation time of the next video frame in microseconds; it starts at the preroll and
	 * grows by one frame interval per converted video chunk.
	 */
	private long presentationTimeMicroSec;
	
	private long frameIntervalMicroSec;
	private int preroll;
	
	private int packetSize;
	private int duration;
	
	/**
	 * Highest bit rate measured between two key frames more than three seconds apart; it stays 0
	 * if no such pair occurs.
	 */
	private long maxDataRate;

	
	public Avi2AsfMp3Converter(AviFile aviFile, AsfFile asfFile, File mp3File, CyvaTor wmvServer) {
		this.aviFile = aviFile;
		this.asfFile = asfFile;
		if(mp3File == null) convertAudio = false;
		else this.mp3File = mp3File;
		
		this.wmvServer = wmvServer;
	
		preroll = 3000;
		// Preroll is in milliseconds, so 3000 puts the first frame at 3,000,000 microseconds.
		presentationTimeMicroSec += preroll*1000;
		frameIntervalMicroSec = aviFile.getMicroSecPerFrame();
		// Must run before the setters below, which read the packetSize and duration it fills in.
		createPacketSize(aviFile.getVideoDataRate()); // packet size from bit rate
		asfFile.setPacketSize(packetSize);
		asfFile.setDuration(duration);
		asfFile.setPreroll(preroll);
		asfFile.setNewFileID();

		// video stream
		if(convertVideo) {
			videoStream = new AsfStream(AsfStream.ASF_VIDEO);
			videoStream.setCodec(aviFile.getVideoCodec());
			videoStream.setWidth(aviFile.getWidth());
			videoStream.setHeight(aviFile.getHeight());
			
			mo_video = new MediaObject();
			mo_video.setStreamNumber(1);
			
			videoStream.setMediaObject(mo_video);
			
			asfFile.addAsfStream(videoStream);
			
			BitmapInfoHeader bitmapInfoHeader = createBitmapInfoHeader(aviFile.getBitmapInfoHeaderArray());
			if(bitmapInfoHeader != null) asfFile.setBitmapInfoHeader(bitmapInfoHeader);
		}
		
		// audio stream
		if(convertAudio){
			try{
				bos = new BufferedOutputStream(new FileOutputStream(mp3File));
			}
			catch(IOException e) {
				System.out.println(e);
				// With no MP3 to write, the audio chunks are skipped and only the ASF is written.
				convertAudio = false;
			}
		}
		// packetizer for asfFile
		packetizer = new AsfPacketizer(asfFile);
		
		// creating metadata
		asfFile.createCodecList();
		asfFile.createNewFile();
	}

	public void run() {
		int chunkType = 0;
		byte[] chunkArray;
		long numVFull = 0;

		int videoFrameCount = 0;
		int audioFrameCount = 0;
		
		long prevVideoTime = 0;

		// An earlier conversion of the same AVI has read its chunks, so reading starts again at the
		// first one.
		aviFile.prepareData();

		wmvServer.showCompleteTextAsfProgressBar(false);

		// writing asf data to asfFile from aviFile
		while(aviFile.hasNextChunk()) {
			chunkType = aviFile.nextChunkType();

			// video chunk
			if(chunkType == AviData.VIDEO_KEYFRAME || chunkType == AviData.VIDEO_NON_KEY) {
				videoFrameCount++;
				if(convertVideo) {
					chunkArray = aviFile.getNextChunkArray();

					mo_video.setDataArray(chunkArray);
					mo_video.setPresentationTime(presentationTimeMicroSec/1000); 

					if(chunkType == AviData.VIDEO_KEYFRAME) {
						mo_video.setKeyFrame(true);
						long diffVideoTime = presentationTimeMicroSec - prevVideoTime;
						// Bytes since the previous key frame times 8 gives bits, scaled by a
						// million over the elapsed microseconds to give bits per second: 1,500,000
						// bytes over 4,000,000 microseconds gives 3,000,000. At the first key
						// frame the gap is exactly the 3,000,000-microsecond preroll, so the
						// strict test below fails.
						long tempDataRate = numVFull*8*1000*1000/diffVideoTime;
						if(tempDataRate > maxDataRate && diffVideoTime > 3000000) {
							maxDataRate = tempDataRate;
						}
						prevVideoTime = presentationTimeMicroSec;
						// The key frame's bytes are added below with every other frame's.
						numVFull = 0;
					}
					else {
						mo_video.setKeyFrame(false);
					}

					// Empty chunks are neither packetized nor counted in the rate, yet time still
					// advances below, so a dropped frame leaves a gap in presentation times.
					if(chunkArray.length != 0) {
						packetizer.addMediaObject(mo_video);
						mo_video.countUpMediaObjectNumber();
						numVFull += chunkArray.length;
						wmvServer.setAsfProgressBarValue(videoFrameCount);
					}

					presentationTimeMicroSec += frameIntervalMicroSec;
					
				}
				else {
					aviFile.skipChunkData();
				}
			}
			// audio chunk
			else if(chunkType == AviData.AUDIO) {
				audioFrameCount++;
				if(convertAudio) {
					writeMP3(aviFile.getNextChunkArray());
				}
				else {
					aviFile.skipChunkData();
				}
			}	
		}

		// Flushing writes the last partial packet, so the packet count read in rewriteHeader is
		// final.
		packetizer.flush(); // flush remaining packet data
		asfFile.terminateFile();

		rewriteHeader();

		if(convertAudio) {
			// Closed before convertFinished so the player opens a fully written MP3.
			closeMP3();
		}
		wmvServer.showCompleteTextAsfProgressBar(true);
		// Passing convertAudio tells CyvaTor whether there is an MP3 to serve; it is false when
		// none was given or the file could not be opened.
		wmvServer.convertFinished(convertAudio);
	}
	
	private void writeMP3(byte[] mediaData) {
		try{
			bos.write(mediaData);
		}
		catch(IOException e) {
			System.out.println(e);
		}
	}
	
	private void closeMP3() {
		try{
			bos.flush();
			bos.close();
			bos = null;
		}
		catch(IOException e) {
			System.out.println(e);
		}
	}
	
	/**
	 * Picks a packet duration in milliseconds that shrinks as the bit rate rises, then sizes a
	 * packet to hold that much video plus 37 bytes: 300,000 bps gives 100 ms and 300000*100/8/1000
	 * + 37 = 3787 bytes.
	 */
	private void createPacketSize(long videobps) {
		if(videobps < 50000) {
			duration = 200;
		}
		else if(videobps >= 50000 && videobps <100000) {
			duration = 150;
		}
		else if(videobps>=100000 && videobps <500000){
			duration = 100;
		}
		else if(videobps >= 500000 && videobps <1000000) {
			duration = 66;
		}
		else if(videobps >=1000000) {
			duration = 33;
		}
		packetSize = ((int)videobps * duration/8 / 1000) + 4 +33;
	}

	private BitmapInfoHeader createBitmapInfoHeader(byte[] imageDescArray) {
		if(imageDescArray == null) return null;
		int biSize = 44;

		// overwrite the leading size field (little-endian) with biSize
		if(imageDescArray.length > biSize) {
			for(int i = 0; i < 4; i++) {
				// Writes 44 as the four little-endian bytes 44, 0, 0, 0; arrays of 44 bytes or
				// fewer keep their own size field.
				imageDescArray[i] = (byte)(biSize >> 8*i);
			}
		}
		return new BitmapInfoHeader(imageDescArray, 0, biSize);
	}

	// header part is rewriting
	private void rewriteHeader() {
		int packetCount = asfFile.getPacketCount();
		// Header, plus the 50 bytes before the packets in the data object, plus all the fixed-size
		// packets: a 5000-byte header with 100 packets of 3787 bytes gives 383,750.
		long fileSize = asfFile.getHeaderLength() + 50 + packetCount*(long)packetSize;
		asfFile.setFileSize(fileSize);

		asfFile.setTotalPacketsCount(packetCount);
		asfFile.setSendDuration();
		// Microseconds times 10 gives ASF's 100-nanosecond units; the value includes the preroll
		// because timing started there.
		asfFile.setPlayDuration(presentationTimeMicroSec *10);
		asfFile.setMaximumBitrate((int)maxDataRate);
		// Falls back to the AVI's declared video rate when no pair of key frames qualified.
		if(maxDataRate == 0) {
			asfFile.setMaximumBitrate((int)aviFile.getVideoDataRate());
		}
		
		// section size of data object
		asfFile.setAsfDataObjectSize(50+(long)packetCount*packetSize);
		
		asfFile.rewriteHeader();
	}

}
