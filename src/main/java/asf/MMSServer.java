/*
 * Streams an ASF file to one MMS client over TCP, running on its own thread once
 * listenForConnection is called. The run method prepares the file, accepts one socket, answers the
 * client's handshake commands until it sends command 7, then paces media packets by their send
 * times and handles the client's timing, seek and keep-alive commands, and finally closes the
 * socket. Every outgoing block is framed by an 8-byte preheader built from the shared packetID and
 * tcpFlag fields. Any I/O error sets the volatile stopServer flag, which ends each loop.
 * setAsfFile, setMediaPlayer and prepareServer must all run before listenForConnection.
 */
package asf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class MMSServer implements Runnable {
   private BufferedInputStream bis;
   private OutputStream os;
   private BufferedOutputStream bos;
   private ServerSocket ss;
   private Socket sock;
   private ServerCommandFactory scf;
   private ClientCommandParser clientParser;
   private int sequenceNumber;
   private int portNum;
   private AsfFile asfFile;
   private MediaPacket mp;
   private Thread thread;
   private boolean serverStarted;
   /**
    * Written by stopServer(boolean) and by any failed read, write or flush; every loop on the
    * server thread checks it on each pass.
    */
   private volatile boolean stopServer;
   /**
    * Reused by every generatePreHeader call, so each result is handed to sendByteArray before the
    * next call overwrites it.
    */
   private byte[] preHeader = new byte[8];
   private int packetID;
   /**
    * Goes into byte 5 of each preheader: 0x0c with the file header, 4 for the first packet after
    * start or a seek, 0 for later packets and 8 for the last packet.
    */
   private int tcpFlag = 0x0c;
   private MediaPlayer mediaPlayer;
   /**
    * Seconds; getCorrespondingPacket turns it into milliseconds (×1000) and into the file's
    * duration units (×10^7).
    */
   private double seekPoint;
   private long preroll;
   private boolean isPauseState;
   private int dataAddition;
   private long previousBaseTime;


   private AsfCallback callback;

   public MMSServer(int portNum) {
      this.portNum = portNum;
      clientParser = new ClientCommandParser(this);
      scf = new ServerCommandFactory(this);
   }

   /**
    * mp is read right after each asfFile.readNextPacketRA call, so it is expected to reflect the
    * packet just read.
    */
   public void setAsfFile(AsfFile asfFile) {
      this.asfFile = asfFile;
      scf.setAsfFile(asfFile);
      mp = asfFile.getMediaPacket();
   }

   public void setCallBack(AsfCallback cb) {
      callback = cb;
   }

   public void setMediaPlayer(MediaPlayer mediaPlayer) {
      this.mediaPlayer = mediaPlayer;
   }

   /**
    * A failed bind is only logged, leaving serverStarted false, so callers can check
    * isServerStarted before listening.
    */
   public void prepareServer() {
      try {
         ss = new ServerSocket(portNum);
         serverStarted = true;
      } catch (IOException ioEx) {
         System.out.println("IOException at prepareServer : " + ioEx);
      }
   }

   /**
    * Blocks until one client connects. On failure, stopServer skips both session loops, and
    * closeSession copes with the null streams.
    */
   public void waitForConnection() {
      try {
         sock = ss.accept();
         InputStream is = sock.getInputStream();
         bis = new BufferedInputStream(is);
         os = sock.getOutputStream();
         bos = new BufferedOutputStream(os);
      } catch (IOException ioEx) {
         System.out.println("IOException at prepareServer : " + ioEx);
         stopServer = true;
      }
   }

   public boolean isServerStarted() {
      return serverStarted;
   }

   public void listenForConnection() {
      stopServer = false;
      thread = new Thread(this);
      thread.start();
   }

   public void stopServer(boolean flg) {
      stopServer = flg;
   }

   /**
    * The order matters: startSession returns only after command 7 or a stop, and only then does
    * streaming begin.
    */
   public void run() {
      asfFile.prepareData(); 
      waitForConnection();
      startSession();
      sendMediaPackets();
   }
 
   /**
    * Bytes only reach the buffer; the client sees nothing until flushOutput runs.
    */
   void sendByteArray(byte[] b) {
      try {
         bos.write(b);
      } catch (IOException e) {
         System.out.println("IOException at " + " sendByteArray( byte[]  b ) : " + e);
         stopServer = true;
      }
   }

   private void sendByteArray(byte[] b, int off, int len) {
      try {
         bos.write(b, off, len);
      } catch (IOException e) {
         System.out.println("IOException at sendByteArray( byte[]  b,  int  off,  int  len ) : " + e);
         stopServer = true;
      }
   }

   private void flushOutput() {
      try {
         bos.flush();
      } catch (IOException e) {
         System.out.println("IOException at flushOutput : " + e);
         stopServer = true;
      }
   }

   /**
    * Setting stopServer first ends any loop still running. The listening ServerSocket is left
    * open.
    */
   public void closeSession() {
      try {
         stopServer = true;
         if (bos != null) {
            bos.close();
         }
         bos = null;
         if (bis != null) {
            bis.close();
         }
         bis = null;
         if (sock != null && sock.isConnected()) {
            sock.close();
         }
      } catch (IOException e) {
         System.out.println("IOException at closeSession : " + e);
      }
   }

   /**
    * Handshake loop that maps each client command value to the server reply built by the factory.
    * Command 21 sends reply 17 and then the file header and data header behind one preheader with
    * packet number 0 and flag 0x0c. Command 7 ends the handshake after reply 5.
    */
   private void startSession() {
      sequenceNumber = 0;
      while (!stopServer) {
         int receivedCommand = recieveCommand();
         if (1 == receivedCommand) {
            sendByteArray(scf.createCommand(1, sequenceNumber));
            flushOutput();
         } else if(24 == receivedCommand) {
            sendByteArray(scf.createCommand(21, sequenceNumber));
            flushOutput();
         } else if(2 == receivedCommand) {
            sendByteArray(scf.createCommand(2, sequenceNumber));
            flushOutput();
         } else if(5 == receivedCommand) {
            sendByteArray(scf.createCommand(6, sequenceNumber));
            flushOutput();
         } else if (21 == receivedCommand) {
            tcpFlag = 0x0c;
            sendByteArray(scf.createCommand(17, sequenceNumber));
            sendByteArray(generatePreHeader(0, asfFile.getHeaderLength() + 50));
            sendByteArray(asfFile.getHeaderByteArray());
            sendByteArray(asfFile.getDataHeaderByteArray());
            flushOutput();
         } else if(51 == receivedCommand) {
            sendByteArray(scf.createCommand(33, sequenceNumber));
            flushOutput();
         } else if (7 == receivedCommand) {
            sendByteArray(scf.createCommand(5, sequenceNumber));
            flushOutput();
            break;
         }
         // Incremented on every pass, even for an unmatched command or the 0 returned after a read
         // error.
         sequenceNumber++;
      }
   }

   private void startMediaPlayer() {
      mediaPlayer.start();
   }

   private void setTimeToMediaPlayer(double time) {
      mediaPlayer.setTime(time);
   }

   private void stopMediaPlayer() {
      mediaPlayer.stop();
   }

   private double getTimeFromMediaPlayer() {
      return mediaPlayer.getTime();
   }

   /**
    * Sends packets ahead of their send times by preroll plus sendDelay. Example: send time 10000
    * ms, 1000 ms elapsed since streamStartTime, preroll 5000 gives t = 9000 and a sleep of 9000 −
    * 5000 − 3000 = 1000 ms. A negative result means no sleep.
    */
   private void sendMediaPackets() {
      byte[] data = null;
      int packetCount = 0;
      long packetNum = 0;
      int totalPacketsCount = asfFile.getTotalPacketsCount();
      long timerCount = 0;
      boolean waitResult = false;
      int waitResultCounter = 50;
      boolean sendTimingCmd = false;
      preroll = asfFile.getPreroll();
      boolean clientBufferingFlg = true;

      long streamStartTime = System.currentTimeMillis();
      long startClientTime = System.currentTimeMillis();

      long sendDelay = 3000L;
      tcpFlag = 4;
      while (!stopServer) { 
         // At the end of the file nothing more is sent, but the loop keeps polling for commands
         // until a stop, a timeout or a timing exchange.
         if (asfFile.readNextPacketRA() != -1) {
            byte[] b = mp.getPacketBuffer();
            // Padding is dropped, and the preheader carries 8 + len in 16 bits; len 1000 gives
            // 1008, so bytes 0xF0 and 0x03.
            int len = b.length - mp.getPaddingLength();
            sendByteArray(generatePreHeader(packetNum, len));
            sendByteArray(b, 0, len);

            flushOutput();

            packetNum++;
            if (packetNum == 1) {
               tcpFlag = 0;
            } else if(packetNum == totalPacketsCount - 1) { 
               tcpFlag = 8;  
            } else if(packetNum == totalPacketsCount) {
                sendTimingCmd = true;
            }
         }

         // Checking available() first keeps the streaming loop from blocking when no command is
         // waiting, though recieveCommand then blocks until the whole command has arrived.
         if (recieveAvailable()) {
            int receivedCommand = recieveCommand();
            if(9 == receivedCommand) {   
               sendTimingCmd = true;
               stopMediaPlayer();
            }
            if (waitResult && 27 == receivedCommand) {
               waitResult = false;
            }
         }

         // give up on the client if it does not answer the keep-alive in time
         if(waitResult) {
            // The timeout counts loop passes, not milliseconds, so the real wait depends on how
            // long each pass sleeps.
            if(waitResultCounter == 0) {
               break;
            } else if(waitResultCounter > 0){
               waitResultCounter --;
            }
         }

         // timerCount adds up only slept time, so command 27 goes out after more than 60000 ms
         // spent sleeping rather than wall time.
         if(timerCount > 60000) {
               sendByteArray(scf.createCommand(27, sequenceNumber));
               timerCount = 0;
               waitResult = true;
               waitResultCounter = 50;
          }

         // Gives the client one second of data before the player starts, after the first start and
         // after each seek.
         if (clientBufferingFlg && System.currentTimeMillis() - startClientTime > 1000) {
             startMediaPlayer();
             clientBufferingFlg = false;
         }

         long t = mp.getSendTime() + streamStartTime - System.currentTimeMillis();
         long sleepTime =  t - preroll - sendDelay;


         if (sleepTime > 0) {
            sleepThread(sleepTime);
            timerCount += sleepTime;
         }

         // Sends command 30 and blocks in waitCommand. It then resumes in place if the pause state
         // was set. Otherwise it repositions at seekPoint, where getCorrespondingPacket also
         // resets preroll.
         if(sendTimingCmd) {
            sendByteArray(scf.createCommand(30, sequenceNumber));
            flushOutput();
            waitCommand();
            sendTimingCmd = false;
            timerCount = 0;

            stopMediaPlayer();
            if (isPauseState) {
               isPauseState = false;
               startMediaPlayer();
               clientBufferingFlg = false;
            } else {
               packetNum = getCorrespondingPacket(seekPoint);
               setTimeToMediaPlayer(seekPoint);
               tcpFlag = 4;
               clientBufferingFlg = true;
            }
                
            // Rebases the clock so the current packet's send time maps to now. The pacing formula
            // then continues from the resumed position without a burst or a long sleep.
            streamStartTime = System.currentTimeMillis() - mp.getSendTime();
            startClientTime = System.currentTimeMillis();
         }
      }   

      closeSession();
   }

   /**
    * Estimates the packet index in proportion to the seek point. For example, 30 s with 1000
    * packets and a play duration of 600000000 gives 300000000 × 1000 / 600000000 = 500. It steps
    * back 20 packets at a time until a packet starts before the seek time in ms, falling back to
    * packet 0. It then reads forward to the first packet that starts after that time.
    */
   private int getCorrespondingPacket(double seekPoint) {
      long playDuration = asfFile.getPlayDuration();
      int searchIndex = (int)((long)(seekPoint * 10000000) * asfFile.getTotalPacketsCount() / playDuration);
      long setTime = (long)(seekPoint * 1000);
      long time = 0L;
      final int MULT_NUM = 20;

      while(true) {
         asfFile.seekPacket(searchIndex);
         asfFile.readNextPacketRA();
         time = setTime - mp.getFirstPresentationTime();
         if(time > 0) {
            break;
         } else if(time < 0) {
            if(searchIndex < MULT_NUM) {
               asfFile.seekPacket(0);
               break;
            }
            searchIndex -= MULT_NUM;
         } else {
            break;
         }
      }
      // Each pass reads one packet, so the file is left just past the first packet whose
      // presentation time exceeds setTime.
      do {
         // a seek at or after the last packet resumes with the last packet
         if (asfFile.readNextPacketRA() == -1) {
            asfFile.seekPacket(asfFile.getTotalPacketsCount() - 1);
            break;
         }
      } while((setTime - mp.getFirstPresentationTime()) >= 0);

      // The file's packet counter after the scan becomes the next preheader packet number.
      int packetNum = asfFile.getPacketCount();
      // The new preroll is taken from the located packet, so the pacing in sendMediaPackets
      // matches the new position.
      preroll = mp.getFirstPresentationTime() - mp.getSendTime();

      return packetNum;
   }

   /**
    * Polls every 100 ms with sequence numbers restarted at 0. It answers 51 with 33 and keeps
    * waiting. It ends on 7 (reply 5) or on 40 (reply 10, with the next packet flagged 4). A pass
    * with no pending command sees value 0 and just sleeps.
    */
   private void waitCommand() {
      sequenceNumber = 0;
      while(!stopServer) {
         int receivedCommand = 0;
         if (recieveAvailable()) {
            receivedCommand = recieveCommand();
         }
         if(51 == receivedCommand) {
            sendByteArray(scf.createCommand(33, sequenceNumber));
            flushOutput();
         } else if(7 == receivedCommand) {
            sendByteArray(scf.createCommand(5, sequenceNumber));
            flushOutput();
            break;
         } else if(40 == receivedCommand) {
            sendByteArray(scf.createCommand(10, sequenceNumber));
            flushOutput();
            tcpFlag = 4;
            break;
         }
         sleepThread(100);
      }
   }

   /**
    * Reports bytes per second once at least 1000 ms have passed since the last report. For
    * example, 250000 bytes over 1250 ms gives 200000.
    */
   private void calcDataRate(int dataLength, long time) {
      dataAddition += dataLength;
      long dataRateTime =  time - previousBaseTime;
      if (dataRateTime >= 1000) {
         int dataRate = (int)((1000 * dataAddition) / dataRateTime);
         callback.setDataRate(dataRate);
         previousBaseTime = time;
         dataAddition = 0;
      }
   }

   /**
    * Layout: bytes 0–3 are the low 32 bits of the packet number, little-endian, then packetID and
    * tcpFlag, then 8 + length as 16 bits, little-endian.
    */
   private byte[] generatePreHeader(long packetNum, int length) {
      preHeader[0] = (byte)(packetNum);
      preHeader[1] = (byte)(packetNum >> 8);
      preHeader[2] = (byte)(packetNum >> 16);
      preHeader[3] = (byte)(packetNum >> 24);
      preHeader[4] = (byte)packetID;
      preHeader[5] = (byte)tcpFlag;
      preHeader[6] = (byte)(8 + length);
      preHeader[7] = (byte)((8 + length) >> 8);
      return preHeader;
   }

   /**
    * A failed available() is only logged and reads as no data.
    */
   private boolean recieveAvailable() {
	   int available = 0;
	   try {
		  available = bis.available();
	   } catch (IOException ioEx) {
		  System.out.println("IOException at recieveAvailable : " + ioEx);
	   }
      if (available > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads a 16-byte header whose bytes 8–11 give the length of the rest, little-endian. Bytes
    * 0x20,0,0,0 mean 32 more bytes, so 48 in all. A set top bit makes the length negative and it
    * is rejected. If the stream ends early, the shorter body is still parsed. Errors return 0 and
    * set stopServer.
    */
   private int recieveCommand() {
      int receivedCommand = 0;
      byte[] header = new byte[16]; 
      try {
         // DataInputStream adds no buffering of its own, so wrapping bis on each call takes no
         // bytes beyond the header.
         new DataInputStream(bis).readFully(header);

         int commandLength = (header[8] & 0xff) + ((header[9] & 0xff) << 8) + ((header[10] & 0xff) << 16) + ((header[11] & 0xff) << 24);
         if (commandLength < 0 || commandLength > Integer.MAX_VALUE - 16) {
            throw new IOException("Invalid command length : " + commandLength);
         }
         ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
         bodyStream.write(header, 0, 16);
         byte[] chunk = new byte[8192];
         int remaining = commandLength;
         while (remaining > 0) {
            int n = bis.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
               break;
            }
            bodyStream.write(chunk, 0, n);
            remaining -= n;
         }
         byte[] body = bodyStream.toByteArray();


         clientParser.parseCommand(body);
         receivedCommand = clientParser.getCommandValue();

		} catch (IOException ioEx) {
		   System.out.println("IOException at recieveCommand : " + ioEx);
		   stopServer = true;
		} 
      return receivedCommand;
   }

   int getPacketID() {
      return packetID;
   }

   void setPacketID(int packetID) {
      this.packetID = packetID;
   }

   /**
    * Read only when the timing exchange ends, and only if the pause state is not set.
    */
   void setSeekPoint(double seekPoint) {
      this.seekPoint = seekPoint;
   }

   void setPauseState(boolean isPauseState) {
      this.isPauseState = isPauseState;
   }

   /**
    * An interrupt is only logged, and the sleep ends early.
    */
   private void sleepThread(long millis) {
      try {
         Thread.sleep(millis);
      } catch ( InterruptedException e) {
         System.out.println("InterruptedException at sendMediaPackets : " + e);
      }
   }

   /**
    * Prints two uppercase hex digits per byte, with 16 bytes per line.
    */
   private void printHexdump(byte[] b) {
      int s;
      String s_temp;
      int bytesInLine = 0;
      for(int i = 0; i < b.length; i++) {
         s = b[i] & 0xff;
         s_temp = Integer.toHexString(s);
         if(s_temp.length() == 1) {
            System.out.print('0' + s_temp.toUpperCase());
         } else {
            System.out.print(s_temp.toUpperCase());
         }
         System.out.print(" ");
         bytesInLine++;
         if(bytesInLine > 15) {
            System.out.println();
            bytesInLine = 0;
         }
      }
      System.out.println();
      System.out.println();
   }
}
