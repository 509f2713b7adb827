/*
 * Downloads email attachments with an HTTP GET and delivers each one to a directory, a caller's
 * output stream or a record field. a(zce) reads the request parameters, picks the delivery mode,
 * builds the attachments URL, runs the call and hands the JSON result to a bwe that has this
 * object registered. a_(zce) handles one attachment and reads the mode, base64 and stream fields
 * that a(zce) set, so a(zce) must run first on the same instance.
 */
package EvneRel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class AttachmentDownloader implements jde, wve {
    
    /** Holds the download mode: 0 to disk, 1 to stream, 2 to a record field. */
    int mode;
    
    private boolean base64;
    
    /** Holds a generic output stream */
    private OutputStream stream;
    
    @Override
    public String a() {
        return "";
    }
    
    @Override
    public void a(ArrayList<ede> plugins) throws ade {
    }
    
    /**
     * Downloads one or more attachments from an email.
     * To download single attachment, you need to supply MessageId, AttachmentId.
     * To download all attachments from an email, you need to supply MessageId only.
     */
    @Override
    public void a(zce rec) throws ade {
        base64 = mse.j("BASE64", rec.c("encoding"));
        stream = (OutputStream) rec.g("stream:FileStream");
        
        // Path handed to bwe along with the result: /json/value when every attachment of the
        // message is fetched, and /json for a single one.
        String usedPath = "/json/value";
        String baseUrl = rec.c("url");
        String messageId = rec.c("MessageId");
        String attachmentId = rec.c("AttachmentId");
        String userId = rec.c("UserId");
        String downloadDir = rec.e().a("downloadTo");
        
        StringBuilder attBaseUrl = new StringBuilder(baseUrl);
        if (!mse.H(downloadDir)) {
            mode = 0;
            ((qqb) rec.g("connection")).b("diskio", "DownloadAttachments");
        }
        else if (stream != null) {
            mode = 1;
        }
        else {
            mode = 2;
        }
        
        cte request = new cte(rec.c(), pob.e(rec));
        request.d("Bearer " + rec.c("token"));
        request.a("application/json");
        request.m("application/json");
        // For UserId u1, MessageId m1 and AttachmentId a1, the URL becomes the base url followed
        // by users/u1/messages/m1/attachments/a1; with no UserId, me takes the place of users/u1.
        if (mse.H(userId)) {
            attBaseUrl.append("me");
        }
        else {
            attBaseUrl.append("users/").append(userId);
        }
        attBaseUrl.append("/messages/")
        .append(messageId).append("/attachments");
        
        if (!mse.H(attachmentId)) {
            attBaseUrl.append("/").append(attachmentId);
            usedPath = "/json";
        }
        request.aa(attBaseUrl.toString());
        
        // Stream and field modes need an AttachmentId; without one, an error built by cqe.a with
        // code 400 is thrown before any request is sent.
        if (mode != 0 && mse.H(attachmentId)) {
            throw cqe.a(
            "400", "Stream is not supported for multiple attachments download", new Object[0]
            );
        }
        
        bwe responder = new bwe(rec);
        responder.a(this);
        
        String result = null;
        rse call = new rse(request);
        // call.e() sits in finally so it runs even when the GET throws.
        try {
            wse peer = new wse();
            result = peer.a(call, "GET");
        }
        finally {
            call.e();
        }
        
        responder.a(result, usedPath);
    }
    
    /**
     * Handles one downloaded attachment.
     *
     * @param rec the current request parameters
     *
     * @throws ade if an error occurs
     */
    @Override
    public void a_(zce rec) throws ade {
        byte[] data = mse.ae(rec.e().a("contentBytes"));

        String downloadDir = rec.e().a("downloadTo");
        String fname = rec.e().a("name");

        // Disk output is chosen from downloadTo on the record, the same test that set mode 0.
        if (!mse.H(downloadDir)) {
            String orgFname = fname;
            // Each try rebuilds the name from the original, so suffixes don't pile up: when the
            // name and its (1) form both exist, the loop stops at (2).
            for (int suffix = 1; mse.n(downloadDir + fname); suffix++) {
                try {
                    fname = mse.q(orgFname) + "(" + suffix + ")" + mse.m(orgFname);
                }
                catch (IOException e) {
                    throw new ore(e);
                }
            }

            try {
                if (!isWithinDir(downloadDir, downloadDir + fname)) {
                    throw new IOException("Invalid attachment name: " + orgFname);
                }
            }
            catch (IOException e) {
                throw new ore(e);
            }

            qzb.a(rec, mse.h(data), downloadDir + fname, 2);
        }
        else if (mode == 2) {
            rec.b("filedata", base64 ? mse.i(data) : mse.g(data));
        }
        else if (mode == 1) {
            try {
                stream.write(data);
            }
            catch (IOException e) {
                throw new ore(e);
            }
        }

        rec.e().d("*odata*");
        rec.f();
    }
    
    private static boolean isWithinDir(String dir, String path) throws IOException {
        // Appending x and taking the parent gives the directory itself when dir ends in a
        // separator: /data/out/ yields the base /data/out/, while /data/out yields /data/. The
        // added separator keeps /data/out2 from matching /data/out.
        File parent = new File(dir + "x").getCanonicalFile().getParentFile();
        String base = parent == null ? "" : parent.getPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }
}
