/*
 * Turns JSON strings from the speech side into Command objects or into state on a CommandWrapper.
 * parseSetData picks a text-editing command by its operation type and copies every present,
 * non-null field into it. parseExecCmd maps a command name to undo, redo, stop-listen or share,
 * and throws for any other name. parseShowMessage builds a message command, and setState writes
 * caps lock and buffer onto the wrapper. Each method parses its own string and reads only the keys
 * it knows; malformed JSON, or a value of the wrong type, surfaces as JSONException.
 */
package ru.yandex.dictation.speechkit.command;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.dictation.R;
import ru.yandex.dictation.speechkit.CommandWrapper;
import ru.yandex.dictation.speechkit.command.impl.RedoCommand;
import ru.yandex.dictation.speechkit.command.impl.RemoveCommand;
import ru.yandex.dictation.speechkit.command.impl.SelectCommand;
import ru.yandex.dictation.speechkit.command.impl.ShareCommand;
import ru.yandex.dictation.speechkit.command.impl.ShowMessageCommand;
import ru.yandex.dictation.speechkit.command.impl.StopListenCommand;
import ru.yandex.dictation.speechkit.command.impl.UndoCommand;
import ru.yandex.dictation.util.JsonUtil;

public class CommandParser {
    // parseSetData
    public static final String EXISTING_PLAIN_TEXT = "ExistingPlainText";

    public static final String CURSOR_POSITION = "CursorPosition";
    public static final String LAST_UTTERANCE = "LastUtterance";
    public static final String LAST_ADDED_TEXT = "LastAddedText";

    public static final String OPERATION_TYPE = "OperationType";
    public static final String OPERATION_HINT = "OperationHint";
    /**
     * OperationPos and SourceOperationPos hold nested arrays that are converted to int[][], while
     * LastAddedText holds a flat array that is converted to int[].
     */
    public static final String OPERATION_POS = "OperationPos";
    public static final String SOURCE_OPERATION_POS = "SourceOperationPos";

    // setState
    private static final String CAPS_LOCK = "CapsLock";
    private static final String BUFFER = "Buffer";

    // parseShowMessage
    private static final String LEVEL = "Level";
    private static final String TEXT = "Text";

    // parseExecCmd
    private static final String COMMAND = "Command";
    private static final String SEND_APP = "SendApp";

    /**
     * OperationType is read first because it decides which Command subclass is built; a missing or
     * JSON-null type is looked up as an empty name.
     */
    public static Command parseSetData(final Context context, final String data) throws JSONException {
        String operationTypeName = "";

        final JSONObject jsonData = new JSONObject(data);
        if (!jsonData.isNull(OPERATION_TYPE)) {
            operationTypeName = jsonData.getString(OPERATION_TYPE);
        }

        final int operationType = Command.getOperationType(operationTypeName);

        Command command;
        // Remove and cut both build a RemoveCommand and differ only in the hint string resource.
        // Any type not listed falls back to a plain Command, so unknown types never fail here.
        switch (operationType) {
            case Command.COMMAND_REMOVE:
                command = new RemoveCommand(context, R.string.removing);
                break;
            case Command.COMMAND_CUT:
                command = new RemoveCommand(context, R.string.cut_out);
                break;
            case Command.COMMAND_SELECT:
                command = new SelectCommand(context);
                break;
            default:
                command = new Command(context);
                break;
        }

        // The parsed type is set on every command built above, including the plain fallback.
        command.setType(operationType);

        // Every remaining field is optional: an absent or JSON-null key leaves the command's own
        // default, so a payload of {} yields a command with only its type set.
        if (!jsonData.isNull(EXISTING_PLAIN_TEXT)) {
            command.setExistingPlainText(jsonData.getString(EXISTING_PLAIN_TEXT));
        }
        if (!jsonData.isNull(CURSOR_POSITION)) {
            // getInt throws JSONException when the value is neither a number nor a numeric string.
            command.setCursorPosition(jsonData.getInt(CURSOR_POSITION));
        }
        if (!jsonData.isNull(LAST_UTTERANCE)) {
            command.setLastUtterance(jsonData.getString(LAST_UTTERANCE));
        }
        if (!jsonData.isNull(LAST_ADDED_TEXT)) {
            // getJSONArray throws JSONException when the value is present but is not an array.
            JSONArray lastAddedTextJson = jsonData.getJSONArray(LAST_ADDED_TEXT);
            int[] lastAddedText = JsonUtil.jsonArrayToIntArray(lastAddedTextJson);
            command.setLastAddedText(lastAddedText);
        }
        if (!jsonData.isNull(OPERATION_HINT)) {
            command.setOperationHint(jsonData.getString(OPERATION_HINT));
        }
        if (!jsonData.isNull(OPERATION_POS)) {
            JSONArray operationPosJson = jsonData.getJSONArray(OPERATION_POS);
            // For a select command, the first inner pair later becomes the selection, start then
            // end.
            int[][] operationPos = JsonUtil.jsonArrayToArrayOfIntArray(operationPosJson);
            command.setOperationPositions(operationPos);
        }
        if (!jsonData.isNull(SOURCE_OPERATION_POS)) {
            JSONArray sourceOperationPosJson = jsonData.getJSONArray(SOURCE_OPERATION_POS);
            int[][] sourceOperationPos = JsonUtil.jsonArrayToArrayOfIntArray(sourceOperationPosJson);
            command.setSourceOperationPositions(sourceOperationPos);
        }

        return command;
    }

    /**
     * Keys that are absent or null leave the wrapper unchanged, so a state of {} does nothing.
     */
    public static void setState(CommandWrapper commandWrapper, String stateAsJson) throws JSONException {
        JSONObject jsonData = new JSONObject(stateAsJson);
        if (!jsonData.isNull(CAPS_LOCK)) {
            // CapsLock arrives as a number and only 1 enables it, so 0, 2 or -1 all disable it.
            boolean isCapsLockEnabled = (1 == jsonData.getInt(CAPS_LOCK));
            commandWrapper.setCapsLockEnabled(isCapsLockEnabled);
        }
        if (!jsonData.isNull(BUFFER)) {
            commandWrapper.setBuffer(jsonData.getString(BUFFER));
        }
    }

    /**
     * The defaults are an empty text and level 0, so {} still yields a ShowMessageCommand.
     */
    public static Command parseShowMessage(final Context context, final String dataAsJson) throws JSONException {
        String message = "";
        int level = 0;

        final JSONObject jsonData = new JSONObject(dataAsJson);
        if (!jsonData.isNull(LEVEL)) {
            level = jsonData.getInt(LEVEL);
        }

        if (!jsonData.isNull(TEXT)) {
            message = jsonData.getString(TEXT);
        }

        return new ShowMessageCommand(context, message, level);
    }

    /**
     * Unlike parseSetData, there is no fallback command here, and an absent Command key is looked
     * up as an empty name.
     */
    public static Command parseExecCmd(final Context context, final String data) throws JSONException {
        String dataCommand = "";

        final JSONObject jsonData = new JSONObject(data);
        if (!jsonData.isNull(COMMAND)) {
            dataCommand = jsonData.getString(COMMAND);
        }

        final int commandType = Command.getOperationType(dataCommand);

        Command command;
        switch (commandType) {
            case Command.COMMAND_UNDO:
                command = new UndoCommand(context);
                break;
            case Command.COMMAND_REDO:
                command = new RedoCommand(context);
                break;
            case Command.COMMAND_STOP_LISTEN:
                command = new StopListenCommand(context);
                break;
            case Command.COMMAND_FILE_SEND:
                // SendApp is read only for a file send, and is empty when absent.
                String sendApp = "";
                if (!jsonData.isNull(SEND_APP)) {
                    sendApp = jsonData.getString(SEND_APP);
                }

                command = new ShareCommand(context, sendApp);
                break;
            // Callers must handle this unchecked exception in addition to JSONException.
            default: throw new UnsupportedOperationException("Command " + dataCommand + " is unsupported.");
        }

        // The type is set only after a case has matched, because the default branch has already
        // thrown.
        command.setType(commandType);

        return command;
    }
}
