/*
 * Mutable snapshot of the editor sent to VINS as JSON. The top-level fields hold text, cursor and
 * utterance data, and the nested State holds flags, the selection and the buffer. asJson nests
 * State.asJson under the "State" key.
 */
package ru.yandex.dictation.speechkit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.dictation.util.JsonUtil;

// State of dictation that is used to communicate with speechkit/VINS
public class DictationState {
    public String existingPlainText = "";
    public int cursorPosition = 0;
    /**
     * One element by default, unlike the two-element ranges.
     */
    public int[] visibleStrPos = new int[] { 0 };
    public String lastUtterance = "";
    public int[] lastAddedText = {0, 0};

    public final State state = new State();

    public static class State {
        public boolean capsLock = false;
        public boolean hasSelection = false;
        public int[] selected = {0, 0};
        public String buffer = "";
        public String guiLang = "ru";
        public boolean isCorrectionMode = false;
        public boolean wasManualCorrection;

        /**
         * Booleans become integers: CapsLock is always written as 1 or 0, while CorrectionMode and
         * WasManualCorrection are written as 1 only when true and left out otherwise. hasSelection
         * is not serialized.
         */
        public JSONObject asJson() throws JSONException {
            JSONObject json = new JSONObject()
                    .put("CapsLock", capsLock ? 1 : 0)
                    .put("Selected", JsonUtil.intArrayToJsonArray(selected))
                    .put("Buffer", buffer)
                    .put("GuiLang", guiLang);
            if (isCorrectionMode) {
                json.put("CorrectionMode", 1);
            }
            if (wasManualCorrection) {
                json.put("WasManualCorrection", 1);
            }
            return json;
        }
    }

    /**
     * A JSONException from any put, or from the nested State.asJson, propagates to the caller.
     */
    public JSONObject asJson() throws JSONException {
        return new JSONObject().put("ExistingPlainText", existingPlainText)
                .put("CursorPosition", cursorPosition)
                .put("VisibleStrPos", JsonUtil.intArrayToJsonArray(visibleStrPos))
                .put("LastUtterance", lastUtterance)
                .put("LastAddedText", JsonUtil.intArrayToJsonArray(lastAddedText))
                .put("State", state.asJson());
    }
}
