/*
 * Streams a part header followed by the bytes of a wrapped stream, and feeds everything that
 * passes through into a digest chosen by digestType. The header is preloaded into the read buffer,
 * so it comes out, and is hashed, before any source bytes. When the wrapped stream reports its
 * end, the digest is finalized once; if setMdnData gave a directory, a verification file holding
 * the MIC is then written. setMdnData must therefore be called before the last read, and the
 * digest getters return null or empty text until the end is reached.
 */
package EvneRel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PartDigestInputStream extends InputStream 
{
    // 1 = sha1, 2 = md5, 3 = sha-224, 4 = sha-256, 5 = sha-384, 6 = sha-512
    private int digestType = 0;

    /**
     * Number of valid bytes in buffer; it is 0 or less once the source is exhausted, which read
     * reports as -1.
     */
    private int dataLength = 0;
    private int readPos;
    private byte[] buffer;
    /**
     * Set at the first end-of-stream so the digest and file are produced only once, even though
     * each read after the end calls fillBuffer again.
     */
    private boolean finished = false;
    private InputStream source = null;
    private DigestCalculator digestCalculator = null;
    private byte[] digest = null;


    private String mdnDirectory = "";
    private String originalMdnOptions = "";
    private String fileName = "";
    private String customData = "";

    public PartDigestInputStream(InputStream source, String partHeaderString, int digestType) {
        buffer = new byte[65536];
        digest = null;
        this.source = source;
        this.digestType = digestType;

        initDigest();

        // Makes the header end with a blank line: "A: b" gains CRLF CRLF, "A: b\r\n" gains one
        // CRLF, and an empty header stays empty and adds nothing to the stream.
        if (partHeaderString.length() > 0)
        {
            if (!partHeaderString.endsWith("\r\n\r\n"))
            {
                if (partHeaderString.endsWith("\r\n"))
                    partHeaderString += "\r\n";
                else
                    partHeaderString += "\r\n\r\n";
            }
        }
        byte[] partHeaderBytes = ByteUtils.toBytes(partHeaderString);
        // Hashed first so that the MIC covers the header and then the body, in stream order.
        updateDigest(partHeaderBytes);

        //
        // Preload the first buffer of data with the part header.
        // When the first read() comes in, this gets skipped through,
        // and the part header is transparently added to the stream.
        //
        System.arraycopy(partHeaderBytes, 0, buffer, 0, partHeaderBytes.length);
        // The header must fit in the 65536-byte buffer. Since readPos starts at 0, the first reads
        // return the header, and an empty header sends the first read straight to the source.
        dataLength = partHeaderBytes.length;
    }
    
    /**
     * Set values used for the async-MDN verification file.
     *
     * @param mdnDirectory If non-empty, write an MDN-verification-file.
     * @param originalMdnOptions Written as the <OriginalMDNOptions> tag.
     * @param fileName Just the filename, not yet as a full-path.
     * @param customData Optional <CustomData> tag.
     */
    public void setMdnData(String mdnDirectory,
        String originalMdnOptions,
        String fileName,
        String customData)
    {
        this.mdnDirectory = mdnDirectory;
        this.originalMdnOptions = originalMdnOptions;
        this.fileName = fileName;
        this.customData = customData;
    }

    /**
     * Get the calculated MIC (digest).
     *
     * @return The MIC value for the data + header read through
     *         this stream.
     */
    public byte[] getDigest()
    {
        return digest;
    }

    /**
     * Encode the calculated MIC (digest) into base64 format.
     *
     * @return The MIC value (base64-encoded) for the data + header
     *         read through this stream.
     */
    public byte[] getEncodedDigest()
    {
        if (digest == null)
        {
            return (null);
        }

        return (ByteUtils.encodeBase64(digest, false));
    }

    @Override
    public int read() throws IOException
    {
        if (readPos >= dataLength)
            fillBuffer();
        // Masking returns the byte as 0 to 255, so it is never confused with -1.
        if (dataLength <= 0)
            return (-1);
        else
            return (buffer[readPos++] & 0xff);
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        return (read(b, 0, b.length));
    }

    @Override
    public int read(byte[] b, int offset, int len)
        throws IOException
    {
        // The first byte goes through read(), so an exhausted stream yields -1. The rest is copied
        // in chunks, for example with 4 unread buffered bytes and len 8: one byte comes from
        // read(), 3 are copied, then a refill supplies the last 4.
        int ch = read();
        if (ch == -1)
            return (-1);
        b[offset] = (byte)ch;
        int i = 1;
        while (i < len)
        {
            if (readPos >= dataLength)
                fillBuffer();

            if (dataLength <= 0)
            {
                break;
            }

            int chunkLength = Math.min(len - i, dataLength - readPos);
            ArrayUtils.copy(buffer, readPos, b, offset + i, chunkLength);
            i += chunkLength;
            readPos += chunkLength;
        }
        return (i);
    }

    @Override
    public int available() throws IOException
    {
        // Counts only the wrapped stream, not bytes still held in buffer.
        return (source.available());
    }

    @Override
    public void close() throws IOException
    {
        // Closing does not finalize the digest; only reading to the end does.
        source.close();
    }

    private void fillBuffer()
        throws IOException
    {
        // Bytes are hashed here as they enter the buffer, not as the caller consumes them.
        dataLength = source.read(buffer, 0, buffer.length);
        readPos = 0;
        if (dataLength <= 0)
        {
            writeMdnFile();
        }

        else
            updateDigestRange(buffer, 0, dataLength);
    }

    //----------------------------------------
    private void initDigest() throws StreamException
    {
        try
        {
            // Type 0, any unlisted type, or md5 while it is disabled leaves no calculator. Nothing
            // is then hashed, digest stays null and the MIC string is empty.
            if (digestType == 2 && !ByteConstants.md5Disabled)
            {
                digestCalculator = new DigestCalculator("md5");
            }
            if (digestType == 1)
            {
                digestCalculator = new DigestCalculator("sha1");
            }
            if (digestType == 4)
            {            	
            	digestCalculator = new DigestCalculator("sha-256");
            }
            if (digestType == 5)
            {
            	digestCalculator = new DigestCalculator("sha-384");
            }
            if (digestType == 6)
            {
            	digestCalculator = new DigestCalculator("sha-512");
            }
            if (digestType == 3)
            {
            	digestCalculator = new DigestCalculator("sha-224");
            }
            if (digestCalculator != null)
                digestCalculator.init();
        }
        catch (Exception e)
        {
            throw (new StreamException(10220,
                "Unknown crypto error: " +
                    StreamException.describe(e)));
        }
    }

    private void updateDigest(byte[] input)
        throws StreamException
    {
        if (digestCalculator != null)
            digestCalculator.update(input);
    }

    private void updateDigestRange(
        byte[] input,
        int offset,
        int length)
        throws StreamException
    {
        if (digestCalculator != null)
            digestCalculator.update(input, offset, length);
    }

    // Computes the final digest and, if a directory was set,
    // writes the MDN-verification-file.
    private void writeMdnFile() throws StreamException
    {
        if (finished)
            return;  // Protect against excess calls
        finished = true;
        // The digest is computed before the directory check, so getDigest works even when no file
        // is requested.
        if (digestCalculator != null)
            digest = digestCalculator.digest();

        if (mdnDirectory.equals(""))
            return;  // No MDN-verfication-file was requested

        //Now write the MDN-verification-file
        StringBuffer sb = new StringBuffer();
        sb.append("<AsyncMDNVerificationData>\n");
        // getMicString ends in CRLF, so that line break sits inside the OriginalContentMIC
        // element.
        sb.append("<OriginalContentMIC>" + getMicString() +
            "</OriginalContentMIC>\n");

        sb.append("<OriginalMDNOptions>" + originalMdnOptions +
            "</OriginalMDNOptions>\n");

        if (!StringUtils.isEmpty(customData))
            sb.append("<CustomData>" + customData + "</CustomData>\n");

        sb.append("</AsyncMDNVerificationData>\n");

        File file = new File(mdnDirectory, fileName);

        byte[] fileOutBytes = ByteUtils.toBytes(sb.toString());
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            fos.write(fileOutBytes, 0, fileOutBytes.length);
        }
        catch (IOException e)
        {
            // A failed open or write becomes StreamException 10614, while errors on close are
            // ignored.
            throw (new StreamException(e, 10614,
                StreamException.describe(e)));
        }
        finally
        {
            try
            {
                if (fos != null)
                    fos.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    public String getMicString()
    {
        // Builds the base64 MIC followed by the algorithm name and CRLF, e.g. "<base64>,
        // sha-256\r\n".
        String result = "";

        if (digest != null)
        {
            result += ByteUtils.toAsciiString(getEncodedDigest());
            if (digestType == 2)
            {
                result += ", md5\r\n";
            }
            else if (digestType == 1)
            {
                result += ", sha1\r\n";
            }
            else if (digestType == 4)
            {
            	result += ", sha-256\r\n";
            }
            else if (digestType == 5)
            {
            	result += ", sha-384\r\n";
            }
            else if (digestType == 6)
            {
            	result += ", sha-512\r\n";
            }
            else if (digestType == 3)
            {
            	result += ", sha-224\r\n";
            }
        }	    
        
        return result;
    }
}
