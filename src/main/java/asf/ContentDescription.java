/*
 * Parses an ASF Content Description object from a byte buffer into five UTF-16LE text fields, lets
 * callers read or replace them, and serializes the object back. The constructor reads a
 * little-endian object size and five 16-bit byte lengths, checks them against the buffer, then
 * slices the five strings back to back from offset 34. Each setter appends a terminator character,
 * recomputes that field's byte length and calls updateObjectSize. That keeps getByteArray and
 * dumpText, which both rely on the stored lengths and objectSize, in step with the new text. The
 * getters strip the terminator again.
 */
package asf;

import java.io.UnsupportedEncodingException;

class ContentDescription extends AsfHeaderObject {
    /**
     * Total object size in bytes: the 16-byte GUID, the 8-byte size field, the 10 bytes of length
     * fields and the five strings. It is read from the buffer, then recomputed by updateObjectSize
     * whenever a setter changes a field.
     */
    private int objectSize;
    /**
     * Byte lengths, not character counts, of the five UTF-16LE fields. Each is stored as a 16-bit
     * little-endian value, so each is at most 65535.
     */
    private int titleLength;
    private int authorLength;
    private int copyrightLength;
    private int descriptionLength;
    private int ratingLength;
    private String title;
    private String author;
    private String copyright;
    private String description;
    private String rating;
    /**
     * One-character string decoded from two zero bytes; the setters append it as a terminator, and
     * the getters compare it with a field's last character.
     */
    private String nullString;

    /**
     * Create a AsfContentDescriptionObject.
     * 
     * @param data a buffer which contain the Content Description object.
     * @param pos the offset of the beginning of the Content Description object.
     */
    public ContentDescription(byte[] data, int pos) {
        // get object size.
        objectSize = ((0xFF & data[pos + 16])) +
                     ((0xFF & data[pos + 17]) << 8) +
                     ((0xFF & data[pos + 18]) << 16) +
                     ((0xFF & data[pos + 19]) << 24);
        // title length.
        titleLength = (0xFF & data[pos + 24]) + ((0xFF & data[pos + 25]) << 8);
        // author length
        authorLength = (0xFF & data[pos + 26]) + ((0xFF & data[pos + 27]) << 8);
        // Copyright info length
        copyrightLength = (0xFF & data[pos + 28]) + ((0xFF & data[pos + 29]) << 8);
        // Description length
        descriptionLength = (0xFF & data[pos + 30]) + ((0xFF & data[pos + 31]) << 8);
        // Rating info length
        ratingLength = (0xFF & data[pos + 32]) + ((0xFF & data[pos + 33]) << 8);
        // The fixed part is 34 bytes and the five fields are packed right after it; the sum is
        // taken as a long. Example: lengths 6, 4, 0, 0, 0 give 34 + 10 = 44, so objectSize must be
        // at least 44.
        long contentEnd = 34L + titleLength + authorLength + copyrightLength + descriptionLength
                          + ratingLength;
        // Rejects an object too small for its declared fields or one running past the end of data.
        // A size with the top bit set reads as a negative int and fails the first test. Because
        // pos + objectSize is bounded, every copy below stays inside the buffer.
        if (objectSize < contentEnd || (long)pos + objectSize > data.length) {
            throw new IllegalArgumentException("Invalid Content Description object size");
        }
        try {
            // Title info
            byte[] t = new byte[titleLength];
            // The title starts right after the fixed part; each later field's start adds the
            // lengths of all the fields before it.
            System.arraycopy(data, pos + 34, t, 0, titleLength);
            // UTF-16LE is a charset every Java platform must support, so the catch below is not
            // expected to run; if it did, the strings not yet decoded would stay null.
            title = new String(t, "UTF-16LE");
            // Artist name
            byte[] a = new byte[authorLength];
            System.arraycopy(data, pos + 34 + titleLength, a, 0, authorLength);
            author = new String(a, "UTF-16LE");
            // Copyright info
            byte[] c = new byte[copyrightLength];
            System.arraycopy(data, pos + 34 + titleLength + authorLength, c, 0, copyrightLength);
            copyright = new String(c, "UTF-16LE");
            // Descriptor information
            byte[] de = new byte[descriptionLength];
            System.arraycopy(data, pos + 34 + titleLength + authorLength + copyrightLength, de, 0,
                             descriptionLength);
            description = new String(de, "UTF-16LE");
            // Rating information
            byte[] ra = new byte[ratingLength];
            System.arraycopy(data, pos + 34 + titleLength + authorLength + copyrightLength
                                   + descriptionLength,
                             ra, 0, ratingLength);
            rating = new String(ra, "UTF-16LE");
            byte[] null_length = { 0x00, 0x00 };
            nullString = new String(null_length, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            System.out.println(e);
        }
    }

    /*
     * Get the little endian byte representation of this object.
     * 
     * @see asf.AsfConstants
     */
    byte[] getByteArray() {
        // The buffer is sized from objectSize, which updateObjectSize sets to 34 plus the five
        // lengths after any setter call.
        byte[] data = new byte[objectSize];
        // insert ASF_Content_Description_Object GUID
        System.arraycopy(AsfConstants.ASF_Content_Description_Object, 0, data, 0, 16);
        // insert Object Size
        for (int i = 0; i < 4; ++i) {
            // Writes the size low byte first, so a size of 40 becomes 0x28, 0, 0, 0.
            data[16 + i] = (byte)(objectSize >> (8 * i));
        }
        // insert' extra_byte
        for (int i = 0; i < 4; ++i) {
            // Bytes 20 to 23 are zero, so together with 16 to 19 the size forms an 8-byte
            // little-endian field whose upper half is zero, matching the 8 bytes dumpText shows
            // for it.
            data[20 + i] = 0;
        }
        // Title length
        data[24] = (byte)titleLength;
        // Each length is split into its low byte and then its high byte, mirroring the
        // constructor's reads at the same offsets.
        data[25] = (byte)(titleLength >> 8);
        // author length
        data[26] = (byte)authorLength;
        data[27] = (byte)(authorLength >> 8);
        // Copyright info length
        data[28] = (byte)copyrightLength;
        data[29] = (byte)(copyrightLength >> 8);
        // Descriptor length
        data[30] = (byte)descriptionLength;
        data[31] = (byte)(descriptionLength >> 8);
        // Rating info length
        data[32] = (byte)ratingLength;
        data[33] = (byte)(ratingLength >> 8);
        // Each field is re-encoded and copied using its stored byte length, at the same running
        // offsets the constructor read from.
        try {
            // Insert title info
            System.arraycopy(title.getBytes("UTF-16LE"), 0, data, 34, titleLength);
            // Insert artist name
            System.arraycopy(author.getBytes("UTF-16LE"), 0, data, 34 + titleLength, authorLength);
            // Insert copyright info
            System.arraycopy(copyright.getBytes("UTF-16LE"), 0, data, 34 + titleLength
                                     + authorLength,
                             copyrightLength);
            // Insert description
            System.arraycopy(description.getBytes("UTF-16LE"), 0, data, 34 + titleLength
                                     + authorLength
                                     + copyrightLength,
                             descriptionLength);
            // Insert rating info
            System.arraycopy(rating.getBytes("UTF-16LE"), 0, data, 34 + titleLength + authorLength
                                     + copyrightLength + descriptionLength,
                             ratingLength);
        } catch (UnsupportedEncodingException e) {
            System.out.println(e);
        }
        return data;
    }

    /**
     * Pairs a hex dump of each region with its decoded value. The hex comes from getByteArray, so
     * it reflects any setter calls made since construction.
     */
    String dumpText() {
        StringBuffer text = new StringBuffer();
        byte[] m = getByteArray();
        // Counts bytes past offset 34 and advances by each field's length, so each hex range
        // starts where getByteArray placed that field.
        int position = 0;
        // ASF_Content_Description_Object  GUID
        AsfHeader.appendHexString(text, m, position, 16);
        text.append("\t ASF_Content_Description_Object  GUID\n");
        // Object Size
        AsfHeader.appendHexString(text, m, 16, 8);
        text.append("\t objectSize  :  " + objectSize + " bytes" + "\n");
        // field lengths
        AsfHeader.appendHexString(text, m, 24, 2);
        text.append("\t Title Length :" + " " + titleLength + "\n");
        AsfHeader.appendHexString(text, m, 26, 2);
        text.append("\t Author Length :" + " " + authorLength + "\n");
        AsfHeader.appendHexString(text, m, 28, 2);
        text.append("\t Copyright Length :" + " " + copyrightLength + "\n");
        AsfHeader.appendHexString(text, m, 30, 2);
        text.append("\t Description Length :" + " " + descriptionLength + "\n");
        AsfHeader.appendHexString(text, m, 32, 2);
        text.append("\t Rating Length :" + " " + ratingLength + "\n");
        // field contents, relative to offset 34
        AsfHeader.appendHexString(text, m, 34 + position, titleLength);
        text.append("\t Title :" + " " + title + "\n");
        position += titleLength;
        AsfHeader.appendHexString(text, m, 34 + position, authorLength);
        text.append("\t Author :" + " " + author + "\n");
        position += authorLength;
        AsfHeader.appendHexString(text, m, 34 + position, copyrightLength);
        text.append("\t Copyright :" + " " + copyright + "\n");
        position += copyrightLength;
        AsfHeader.appendHexString(text, m, 34 + position, descriptionLength);
        text.append("\t Description :" + " " + description + "\n");
        position += descriptionLength;
        AsfHeader.appendHexString(text, m, 34 + position, ratingLength);
        text.append("\t Rating :" + " " + rating + "\n");
        text.append("\n");
        return text.toString();
    }

    int getObjectSize() {
        return objectSize;
    }

    /**
     * Returns the title without its trailing terminator. A zero length, or a title whose last
     * character is not the terminator, yields an empty string; in that case this getter also
     * prints the raw title. Example: the bytes of "Hi" plus two zero bytes give length 6, and the
     * result is "Hi".
     */
    String getTitle() {
        if ((titleLength > 0) &&
            (title.substring(title.length() - 1)).equals(nullString)) {
            return title.substring(0, title.length() - 1);
        } else {
            System.out.println("getTitle()" + title);
            return "";
        }
    }

    /**
     * Same terminator rule as getTitle, applied to the author, without the console print.
     */
    String getAuthor() {
        if ((authorLength > 0) &&
            (author.substring(author.length() - 1)).equals(nullString)) {
            return author.substring(0, author.length() - 1);
        } else {
            return "";
        }
    }

    String getCopyright() {
        if ((copyrightLength > 0) &&
            (copyright.substring(copyright.length() - 1)).equals(nullString)) {
            return copyright.substring(0, copyright.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * Same terminator rule as getAuthor, for the description field.
     */
    String getDescription() {
        if ((descriptionLength > 0) &&
            (description.substring(description.length() - 1)).equals(nullString)) {
            return description.substring(0, description.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * Same terminator rule as getAuthor, for the rating field.
     */
    String getRating() {
        if ((ratingLength > 0) &&
            (rating.substring(rating.length() - 1)).equals(nullString)) {
            return rating.substring(0, rating.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * Sets the Title of the ContentDescription object.
     * 
     * @param titleStr original title information
     */
    void setTitle(String titleStr) {
        // When the field is already absent and the new text is empty, nothing changes, so the
        // object does not gain a 2-byte field that holds only a terminator.
        if (titleLength == 0 && titleStr.length() == 0) {
            return;
        }
        // The terminator is appended before measuring, so the byte length includes it: "Hi"
        // becomes 3 characters and titleLength becomes 6.
        title = titleStr + nullString;
        // Two bytes per char, because UTF-16LE encodes each Java char as one 16-bit unit.
        titleLength = title.length() * 2;
        // Must follow the length change so that getByteArray allocates room for the new text.
        updateObjectSize();
    }

    /**
     * Sets the author of the ContentDescription object.
     * 
     * @param authorStr original author information
     */
    public void setAuthor(String authorStr) {
        // Same empty-input rule and length arithmetic as setTitle.
        if (authorLength == 0 && authorStr.length() == 0) {
            return;
        }
        author = authorStr + nullString;
        authorLength = author.length() * 2;
        updateObjectSize();
    }

    /**
     * Sets the copyright of the ContentDescription object.
     * 
     * @param copyrightStr original copyright information.
     */
    public void setCopyright(String copyrightStr) {
        if (copyrightLength == 0 && copyrightStr.length() == 0) {
            return;
        }
        copyright = copyrightStr + nullString;
        copyrightLength = copyright.length() * 2;
        updateObjectSize();
    }

    /**
     * Sets the description of the ContentDescription object.
     * 
     * @param descriptionStr original description information.
     */
    public void setDescription(String descriptionStr) {
        if (descriptionLength == 0 && descriptionStr.length() == 0) {
            return;
        }
        description = descriptionStr + nullString;
        descriptionLength = description.length() * 2;
        updateObjectSize();
    }

    /**
     * Sets the rating information of the ContentDescription object.
     * 
     * @param ratingStr original rating information.
     */
    public void setRating(String ratingStr) {
        if (ratingLength == 0 && ratingStr.length() == 0) {
            return;
        }
        rating = ratingStr + nullString;
        ratingLength = rating.length() * 2;
        updateObjectSize();
    }

    /**
     * 34 is the 16-byte GUID, the 8-byte size and five 2-byte lengths. Example: a title length of
     * 6 with all other lengths 0 gives 40.
     */
    void updateObjectSize() {
        objectSize = 34 + titleLength + authorLength + copyrightLength + descriptionLength
                     + ratingLength;
    }
}
