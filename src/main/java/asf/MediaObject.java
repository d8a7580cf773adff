/*
 * Holds one media object's payload and tracks how much of it has been consumed, along with its
 * stream number, key-frame flag, presentation time and a one-byte object number. setDataArray
 * resets the remaining count to the full size. setDataAddressFwd then consumes bytes, and
 * getCurrentDataAddress gives the offset of the next unconsumed byte.
 */
package asf;

public class MediaObject {
   private byte[] data;
   private int restLength;
   private int streamNumber;
   private boolean keyFrame;
   private int mediaObjectNumber = 1;
   private long presentationTime;
   private int mediaObjectDataLength;
   private int objectSize;

   byte[] getDataArrayRef() {
      return data;
   }

   /**
    * With a 3000-byte object and 1800 bytes remaining, the offset is 1200.
    */
   int getCurrentDataAddress() {
      return (objectSize - restLength);
   }

   int restLength() {
      return restLength;
   }

   int getDataSize() {
      return data.length;
   }

   int getStreamNumber() {
      return streamNumber;
   }

   boolean isKeyFrame() {
      return keyFrame;
   }

   int getMediaObjectNumber() {
      return mediaObjectNumber;
   }

   long getPresentationTime() {
      return presentationTime;
   }

   public void setStreamNumber(int streamNumber) {
      this.streamNumber = streamNumber;
   }

   public void setMediaObjectNumber(int mediaObjectNumber) {
      this.mediaObjectNumber = mediaObjectNumber;
   }

   public void setPresentationTime(long presentationTime) {
      this.presentationTime = presentationTime;
   }

   public void setKeyFrame(boolean keyFrame) {
      this.keyFrame = keyFrame;
   }

   public void setDataArray(byte[] dataArray) {
      data = dataArray;
      objectSize = data.length;
      restLength = objectSize;
   }

   /**
    * Asking for more than remains clamps the remaining count to 0 and logs a message.
    */
   public void setDataAddressFwd(int dataLength) {
      if (restLength >= dataLength) {
         restLength -= dataLength;
      } else {
         restLength = 0;
         System.out.println("MediaObject setDataAddressFwd  restLength < dataLength ");
      }
   }

   /**
    * Numbers run from 1 up to 255 and then wrap to 0, so each fits in one byte.
    */
   public void countUpMediaObjectNumber() {
      if(mediaObjectNumber < 255) {
         mediaObjectNumber ++;
      } else {
         mediaObjectNumber = 0;
      }
   }

   /**
    * Returns a new zero-filled array of the object's size, not the stored data.
    */
   byte[] getByteArray() {
      byte[] b = new byte[objectSize];
      return b;
   }
}
