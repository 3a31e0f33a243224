/*
 * Hooks Apache FtpServer command events to keep Android media records and app listeners in step
 * with file changes made over FTP. The server calls afterCommand when a command finishes. Only
 * replies below 400 are passed on to the base class, which sends them to the matching end handler.
 * The delete, upload and rename end handlers look up the affected path again through the session's
 * file system view and pass its physical path to the shared media store scan; delete also
 * broadcasts a status message. Rename relies on its start handler running first, because the end
 * handler reads the source that handler saved in the session. Disconnect notifies the service
 * control, and the remaining handlers do no more than log.
 */
package com.peldaria.airdrive.ftp;

import android.content.Context;

import com.peldaria.airdrive.ftp.mediastore.AirDriveMediaStore;
import com.peldaria.airdrive.service.BDServiceControl;
import com.peldaria.airdrive.util.BDLog;
import com.peldaria.airdrive.util.BDUtilBroadcast;

import java.io.File;
import java.io.IOException;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;

public class AirDriveFtplet extends DefaultFtplet {

    private final static String TAG = AirDriveFtplet.class.getSimpleName();

    /**
     * Android context passed to every media scan and to the session-closed notification; it is set
     * once in the constructor.
     */
    private Context mContext;

    /**
     * The server clears the rename source before the end handler runs, so the start handler keeps
     * it under this session attribute.
     */
    private static final String RENAME_FROM = "airdrive.rename_from";

    public AirDriveFtplet(Context argContext) {
        mContext = argContext;
    }

    /**
     * The server calls the end handlers after every command, refused ones included; only a command
     * that succeeded has changed a file.
     */
    @Override
    public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
        // Replies of 400 and up (transient and permanent failures) stop here. A refused delete,
        // such as one answered with 550, never reaches onDeleteEnd and so causes no scan and no
        // broadcast.
        if (reply.getCode() >= 400) {
            return FtpletResult.DEFAULT;
        }
        return super.afterCommand(session, request, reply);
    }

    @Override
    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {

        return super.onConnect(session);
    }

    @Override
    public FtpletResult onLogin(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onLogin");

        return super.onLogin(session, request);
    }

    @Override
    public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onDisconnect");

        BDServiceControl.notifySessionClosed(mContext);

        return super.onDisconnect(session);
    }

    @Override
    public FtpletResult onDeleteStart(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onDeleteStart:" + request.getArgument());

        return super.onDeleteStart(session, request);
    }

    @Override
    public FtpletResult onDeleteEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onDeleteEnd:" + request.getArgument());

        // The deleted path is looked up again through the session's view, and the cast expects the
        // physical file to be a java.io.File. A scan runs only when that file is non-null, and it
        // passes true as its flag, the same flag the rename source gets.
        FtpFile fileToDelete = session.getFileSystemView().getFile(request.getArgument());
        File fileObject = (File) fileToDelete.getPhysicalFile();

        if (fileObject != null) {
            BDLog.v(TAG, TAG + fileObject.getAbsolutePath());
            AirDriveMediaStore.INSTANCE.scanFile(mContext, fileObject.getAbsolutePath(), true);
        }

        // The broadcast is sent even when no physical file was found. It carries the client's IP
        // address as text and the file name as the view reports it.
        BDUtilBroadcast.broadcastFtpStatusMsg(session.getClientAddress().getAddress().getHostAddress(), "DELETE", fileToDelete.getName(), -1L);

        return super.onDeleteEnd(session, request);
    }

    @Override
    public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onUploadStart: " + request.getArgument());

        return super.onUploadStart(session, request);
    }

    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onUploadEnd: " + request.getArgument());

        // Same lookup as in onDeleteEnd, but this scan passes false, as the rename destination
        // does.
        FtpFile uploadedFile = session.getFileSystemView().getFile(request.getArgument());
        File fileObject = (File) uploadedFile.getPhysicalFile();

        if (fileObject != null) {
            BDLog.v(TAG, TAG + fileObject.getAbsolutePath());
            AirDriveMediaStore.INSTANCE.scanFile(mContext, fileObject.getAbsolutePath(), false);
        }

        return super.onUploadEnd(session, request);
    }

    @Override
    public FtpletResult onUploadUniqueStart(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, " onUploadUniqueStart: " + request.getArgument());

        return super.onUploadUniqueStart(session, request);
    }

    @Override
    public FtpletResult onUploadUniqueEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, " onUploadUniqueEnd: " + request.getArgument());

        // Unlike onUploadEnd, a unique upload only logs the resolved path and starts no scan.
        FtpFile ftpDstFile = session.getFileSystemView().getFile(request.getArgument());
        File dstFileObject = (File) ftpDstFile.getPhysicalFile();

        if (dstFileObject != null) {
            BDLog.v(TAG, TAG + dstFileObject.getAbsolutePath());
        }

        return super.onUploadUniqueEnd(session, request);
    }

    @Override
    public FtpletResult onRenameStart(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, " onRenameStart: " + request.getArgument());
        session.setAttribute(RENAME_FROM, session.getRenameFrom());

        return super.onRenameStart(session, request);
    }

    @Override
    public FtpletResult onRenameEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {

        // The rename source is the one the preceding RNFR left in the session, kept at the start.
        FtpFile srcFile = (FtpFile) session.getAttribute(RENAME_FROM);
        // The saved attribute is cast back to FtpFile, the type that getRenameFrom returned in
        // onRenameStart.
        File srcFileObject = (File) srcFile.getPhysicalFile();

        FtpFile dstFile = session.getFileSystemView().getFile(request.getArgument());
        File dstFileObject = (File) dstFile.getPhysicalFile();

        // Both scans are skipped unless both ends map to physical files. The source path is
        // scanned with true first, and then the destination with false.
        if (srcFileObject != null && dstFileObject != null) {
            BDLog.v(TAG, srcFileObject.getAbsolutePath() + " -> " + dstFileObject.getAbsolutePath());

            AirDriveMediaStore.INSTANCE.scanFile(mContext, srcFileObject.getAbsolutePath(), true);

            AirDriveMediaStore.INSTANCE.scanFile(mContext, dstFileObject.getAbsolutePath(), false);
        }


        return super.onRenameEnd(session, request);
    }

    @Override
    public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onDownloadStart");

        return super.onDownloadStart(session, request);
    }

    @Override
    public FtpletResult onDownloadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onDownloadEnd");

        return super.onDownloadEnd(session, request);
    }

    @Override
    public FtpletResult onAppendStart(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + "onAppendStart: " + request.getArgument());

        return super.onAppendStart(session, request);
    }

    @Override
    public FtpletResult onAppendEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onAppendEnd: " + request.getArgument());

        return super.onAppendEnd(session, request);
    }

    @Override
    public FtpletResult onMkdirStart(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onMkdirStart: " + request.getArgument());

        return super.onMkdirStart(session, request);
    }

    @Override
    public FtpletResult onRmdirStart(FtpSession session, FtpRequest request) throws FtpException, IOException {

        BDLog.v(TAG, TAG + " onRmdirStart: " + request.getArgument());

        return super.onRmdirStart(session, request);
    }
}
