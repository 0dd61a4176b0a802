/*
 * Records stopped turns both in an in-memory set and as marker files in no-backup storage. A stop
 * is therefore seen at once inside this process and still holds after a restart. stop records
 * memory and disk, and stopped treats either one as proof.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** In-process and atomic-file marker of stopped turns. */
final class ChatStopFence {
    /**
     * LOCK is package-visible, so other code can hold it to keep the set update and the turn
     * cancellation atomic with respect to it.
     */
    static final Object LOCK = new Object();
    private static final Set<String> STOPPED = ConcurrentHashMap.newKeySet();

    private ChatStopFence() {
    }

    private static String key(String scope, String workspaceId, String turnId) {
        // The same hash serves as the memory key and the marker file name.
        return ChatStore.hash(scope + "/" + workspaceId + "/" + turnId);
    }

    private static File path(Context context, String scope, String workspaceId,
                             String turnId) {
        return new File(new File(context.getNoBackupFilesDir(), "flow-chat/stops"),
                key(scope, workspaceId, turnId));
    }

    static void stop(Context context, String scope, String workspaceId,
                     String turnId) throws IOException {
        CloudClient.requireUuid(workspaceId);
        CloudClient.requireUuid(turnId);
        String memoryKey = key(scope, workspaceId, turnId);
        // The memory marker and cancellation come before the disk write, so this process still
        // blocks the turn even if persisting fails below.
        synchronized (LOCK) {
            STOPPED.add(memoryKey);
            ChatClient.cancelTurn(turnId);
        }
        File file = path(context, scope, workspaceId, turnId);
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("停止标记尚未保存，本机仍阻止此消息继续提交");
        }
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            // The single byte doesn't matter; only the file's existence is checked.
            output.write(1);
            atomic.finishWrite(output);
        } catch (IOException failure) {
            if (output != null) atomic.failWrite(output);
            throw failure;
        }
    }

    static boolean stopped(Context context, String scope, String workspaceId,
                           String turnId) {
        File file = path(context, scope, workspaceId, turnId);
        // The ".bak" sibling is AtomicFile's backup name, so a marker caught mid-write still
        // counts as stopped.
        return STOPPED.contains(key(scope, workspaceId, turnId)) || file.exists()
                || new File(file + ".bak").exists();
    }
}
