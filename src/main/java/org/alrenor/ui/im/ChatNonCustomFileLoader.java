/*
 * Downloads file attachments of one-to-one and group chat messages on a shared thread pool. Each
 * job first saves the message's read state, then checks that external storage is mounted. It
 * reuses a file already at the target path, or else streams the URL into it. The file state ends
 * as DOWNLOADED or DOWNLOADERR; each change is saved to the matching message table and reported to
 * the listener. When the application closes, the pool is shut down and the singleton cleared.
 */
package org.alrenor.ui.im;

import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.OnCloseListener;
import org.alrenor.OnLowMemoryListener;
import org.alrenor.database.IMChatMessageTable;
import org.alrenor.database.IMMucMessageTable;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.im.model.IMMessage;
import org.alrenor.utils.LogUtils;

/**
 * Downloads the files attached to chat messages.
 */
public class ChatNonCustomFileLoader implements OnCloseListener,
        OnLowMemoryListener {

    /**
     * Created eagerly when the class loads and cleared by onClose, after which getInstance returns
     * null.
     */
    private static ChatNonCustomFileLoader instance = new ChatNonCustomFileLoader();

    private String tag = "ChatNonCustomFileLoader";
    private ExecutorService executor;

    /**
     * Both callbacks run on a pool thread, not the UI thread, so implementations must post any
     * view updates themselves.
     */
    public interface OnNonCustomFileListener {
        /**
         * The ImageView is passed through unchanged from loadFile so the callback can update the
         * row that asked.
         */
        void onDownloadSuccess(IMMessage imMessage, ImageView hisNonCustomFile);

        void onDownloadError(IMMessage msg);
    }

    private ChatNonCustomFileLoader() {
        // A scheduled pool of five threads, used here only through execute(), so at most five
        // downloads run at once.
        executor = Executors.newScheduledThreadPool(5);
        BxApplication application = BxApplication.getInstance();
        // Registers this loader for the application's close and low-memory callbacks.
        application.addListener(this);
    }

    public static ChatNonCustomFileLoader getInstance() {
        return instance;
    }

    /**
     * Returns at once. Each message is written back to the group table when isMUCChat() is true,
     * otherwise to the one-to-one table, and this happens at every state change.
     */
    public void loadFile(final IMMessage msg,
                         final OnNonCustomFileListener listener,
                         final ImageView hisNonCustomFile) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                BxApplication application = BxApplication.getInstance();
                IMMucMessageTable mIMMucMessageTable = application.getSingletonManager().mucMessageTable;
                IMChatMessageTable mIMChatMessageTable = application.getSingletonManager().chatMessageTable;

                if (msg.isMUCChat()) {
                    mIMMucMessageTable.updateMessageReadState(msg);
                } else {
                    mIMChatMessageTable.updateMessageReadState(msg);
                }

                // Without mounted external storage the message is marked DOWNLOADERR, with no
                // download attempt.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    LogUtils.verbose(tag, msg.toString());
                    File folder = new File(Constants.fileRecvDir);
                    if (!folder.exists()) {
                        // mkdir creates only the last directory, so Constants.fileRecvDir's parent
                        // must already exist.
                        folder.mkdir();
                    }
                    File f = new File(msg.bxFile.getFilePath());
                    // A file already at the target path counts as downloaded, without checking its
                    // size or contents.
                    boolean exists = f.exists();
                    if (exists) {
                        msg.bxFile
                                .setFileState(BXFile.FileState.DOWNLOADED);
                        if (msg.isMUCChat()) {
                            mIMMucMessageTable.updateMessageReadState(msg);
                        } else {
                            mIMChatMessageTable.updateMessageReadState(msg);
                        }
                        listener.onDownloadSuccess(msg, hisNonCustomFile);

                    } else {
                        DataInputStream dis = null;
                        FileOutputStream fos = null;
                        try {

                            URL url = new URL(msg.bxFile.getUrl());

                            // For http(s) URLs getContent returns an InputStream. Any other
                            // content type fails the cast, and the catch below handles that as a
                            // download error.
                            InputStream is = (InputStream) url
                                    .getContent();
                            dis = new DataInputStream(is);


                            int byteread;
                            fos = new FileOutputStream(f);
                            // Copies in 1 KB chunks until read returns -1 at end of stream.
                            byte[] buffer = new byte[1024];
                            while ((byteread = dis.read(buffer)) != -1) {
                                fos.write(buffer, 0, byteread);
                            }
                            // The state becomes DOWNLOADED only after the whole stream has been
                            // written.
                            msg.bxFile.setFileState(BXFile.FileState.DOWNLOADED);
                            if (msg.isMUCChat()) {
                                mIMMucMessageTable.updateMessageReadState(msg);
                            } else {
                                mIMChatMessageTable.updateMessageReadState(msg);
                            }
                            listener.onDownloadSuccess(msg, hisNonCustomFile);

                        } catch (Exception e) {
                            // A non-null fos means the target file was opened, so the partial file
                            // is deleted; failures before that leave nothing on disk.
                            if (fos != null) {
                                f.delete();
                            }
                            msg.bxFile
                                    .setFileState(BXFile.FileState.DOWNLOADERR);
                            if (msg.isMUCChat()) {
                                mIMMucMessageTable.updateMessageReadState(msg);
                            } else {
                                mIMChatMessageTable.updateMessageReadState(msg);
                            }
                            listener.onDownloadError(msg);

                            LogUtils.debug(tag, Log.getStackTraceString(e));
                        } finally {


                            // Both streams are closed whatever the outcome; close errors are only
                            // logged.
                            if (dis != null)
                                try {
                                    dis.close();
                                } catch (Exception e) {
                                    LogUtils.debug(tag, Log.getStackTraceString(e));
                                }
                            if (fos != null)
                                try {
                                    fos.close();
                                } catch (Exception e) {
                                    LogUtils.debug(tag, Log.getStackTraceString(e));
                                }
                        }
                    }
                } else {
                    msg.bxFile
                            .setFileState(BXFile.FileState.DOWNLOADERR);
                    if (msg.isMUCChat()) {
                        mIMMucMessageTable.updateMessageReadState(msg);
                    } else {
                        mIMChatMessageTable.updateMessageReadState(msg);
                    }
                    listener.onDownloadError(msg);

                }
            }
        });

    }

    @Override
    public void onClose() {
        try {
            // Stops new jobs, waits up to 1 s for running downloads, then interrupts them and
            // waits up to 1 s more.
            executor.shutdown();
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                // 超时的时候向线程池中所有的线程发出中断(interrupted)。
                executor.shutdownNow();
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            }
        } catch (Exception e) {
            //如果当前线程也被中断
            executor.shutdownNow();
            LogUtils.debug(tag, Log.getStackTraceString(e));
        } finally {
            executor = null;
            // Clears the singleton, so later getInstance calls return null instead of a loader
            // with a dead pool.
            instance = null;
        }
    }

    /**
     * Not treated as a close: the loader holds no cache to release, so it stays usable.
     */
    @Override
    public void onLowMemory() {
    }

}
