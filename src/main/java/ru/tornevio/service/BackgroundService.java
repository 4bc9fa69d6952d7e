/*
 * Runs serializable Command objects on the IntentService worker thread and reports progress
 * through a ResultReceiver carried in the start intent. Callers use request to pack the command
 * and receiver into an intent. onHandleIntent unpacks them, sends STATUS_RUNNING, and runs the
 * command through a new CommandExecutor. It then sends STATUS_FINISHED or STATUS_ERROR with the
 * executor's result bundle. The receiver is kept in a field so sendStatus can reach it, and
 * IntentService handles intents one at a time, so each intent overwrites it before its own
 * statuses go out.
 */
package ru.tornevio.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.apps.iosched.util.DetachableResultReceiver;

import ru.tornevio.command.Command;
import ru.tornevio.command.CommandExecutor;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.util.SLog;

/**
 * Service that executes {@link Command}s in the background.
 * Clients supply the command as {@link #EXTRA_COMMAND} and a
 * {@link DetachableResultReceiver} as {@link #EXTRA_STATUS_RECEIVER};
 * status updates and the command result are sent to that receiver.
 */
public class BackgroundService extends IntentService {
    private static final String TAG = BackgroundService.class.getSimpleName();

    public final static String EXTRA_STATUS_RECEIVER = "EXTRA_STATUS_RECEIVER";
    public final static String EXTRA_COMMAND = "EXTRA_COMMAND";

    public static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";

    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_FINISHED = 2;

    /**
     * Set anew from each handled intent; it is null when the caller supplied none, and then every
     * status is dropped.
     */
    protected ResultReceiver receiver;

    public BackgroundService() {
        super(TAG);
    }

    /**
     * Static entry point: the receiver travels as a Parcelable extra and the command as a
     * Serializable one.
     */
    public static void request(Context context, DetachableResultReceiver receiver,
                               Command<?> command) {
        final Intent intent = new Intent(context, BackgroundService.class);
        intent.putExtra(EXTRA_STATUS_RECEIVER, receiver);
        intent.putExtra(EXTRA_COMMAND, command);
        SLog.d(TAG, "start service");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SLog.d(TAG, "onHandleIntent(intent=" + intent.toString() + ")");
        boolean result = true;
        this.receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        Command<?> command = (Command<?>) intent.getSerializableExtra(EXTRA_COMMAND);
        // RUNNING goes out before execution starts, carrying an empty bundle.
        sendStatus(STATUS_RUNNING, Bundle.EMPTY);
        Bundle commandResult = doCommand(command);
        // Any code other than ErrorProcessor.OK counts as failure; getInt yields 0 for a missing
        // ERROR_CODE, so such a bundle passes only if OK is 0.
        if (commandResult.getInt(CommandExecutor.ERROR_CODE) != ErrorProcessor.OK) {
            result = false;
        }
        if (result) {
            sendStatus(STATUS_FINISHED, commandResult);
        } else {
            sendStatus(STATUS_ERROR, commandResult);
        }
    }

    /**
     * Wraps the executor call with wall-clock timing for the log and returns its bundle unchanged.
     */
    protected Bundle doCommand(Command<?> command) {
        final long startRemote = System.currentTimeMillis();

        CommandExecutor commandExecutor = new CommandExecutor();
        Bundle resultBundle = commandExecutor.executeCommand(getApplicationContext(),
                command);

        SLog.d(TAG, "remote request took " + (System.currentTimeMillis() - startRemote) + " ms");

        return resultBundle;
    }

    public void sendStatus(int resultCode, Bundle data) {

        if (receiver != null)
            receiver.send(resultCode, data);
    }
}
