package ru.yandex.speechkit;

public final class R {
    public static final class drawable {
        public static final int bro_common_omnibox_autocomplete_tap_ahead = 0x7f020034;
        public static final int bro_common_speech_button = 0x7f020035;
        public static final int bro_common_speech_button_normal = 0x7f020036;
        public static final int bro_common_speech_button_pressed = 0x7f020037;
        public static final int bro_common_speech_mic = 0x7f020038;
        public static final int bro_common_speech_mic_back = 0x7f020039;
        public static final int bro_common_speech_mic_progress = 0x7f02003a;
        public static final int bro_common_speech_progress_spinner = 0x7f02003b;
        public static final int bro_common_speech_smile = 0x7f02003c;
        public static final int bro_common_speech_spinner_back = 0x7f02003d;
        public static final int bro_common_speech_spinner_image = 0x7f02003e;
    }

    public static final class string {
        public static final int bro_common_speech_dialog_cancel_button = 0x7f0c0027;
        public static final int bro_common_speech_dialog_hint = 0x7f0c0028;
        public static final int bro_common_speech_dialog_network = 0x7f0c0029;
        public static final int bro_common_speech_dialog_not_supported = 0x7f0c002a;
        public static final int bro_common_speech_dialog_open_error = 0x7f0c002b;
        public static final int bro_common_speech_dialog_ready_button = 0x7f0c002c;
        public static final int bro_common_speech_dialog_repeat_button = 0x7f0c002d;
        public static final int bro_common_speech_dialog_timeout = 0x7f0c002e;
        public static final int bro_common_speech_dialog_title = 0x7f0c002f;
        public static final int bro_common_speech_dialog_unrecognized = 0x7f0c0030;
        public static final int bro_common_speech_dialog_wait = 0x7f0c0031;
        public static final int bro_common_speech_dialog_wait_before = 0x7f0c0032;
    }

    public static final class style {
        public static final int BrowserCommon = 0x7f0d0067;
        public static final int BrowserCommonSpeech = 0x7f0d0068;
        public static final int BrowserCommonSpeechButton = 0x7f0d0069;
        public static final int BrowserCommonSpeechDialog = 0x7f0d006a;
    }

    public static final class layout {
        public static final int bro_common_speech_error_dialog = 0x7f03001a;
        public static final int bro_common_speech_error_dialog_buttons = 0x7f03001b;
        public static final int bro_common_speech_search_dialog = 0x7f03001c;
        public static final int bro_common_speech_search_dialog_buttons = 0x7f03001d;
        public static final int bro_common_speech_search_list = 0x7f03001e;
        public static final int bro_common_speech_search_list_item = 0x7f03001f;
        public static final int bro_common_speech_wait_dialog = 0x7f030020;
        public static final int speechkit_recognizer_activity = 0x7f03003e;
    }

    public static final class anim {
        public static final int bro_common_speech_mic_animation = 0x7f040006;
    }

    public static final class id {
        public static final int bro_common_speech_button = 0x7f080066;
        public static final int bro_common_speech_cancel = 0x7f08005e;
        public static final int bro_common_speech_list = 0x7f080064;
        public static final int bro_common_speech_mic_back = 0x7f080060;
        public static final int bro_common_speech_mic_front = 0x7f080062;
        public static final int bro_common_speech_progress = 0x7f080061;
        public static final int bro_common_speech_ready = 0x7f080063;
        public static final int bro_common_speech_repeat = 0x7f08005d;
        public static final int bro_common_speech_text = 0x7f080065;
        public static final int bro_common_speech_title = 0x7f08005c;
        public static final int bro_common_speech_titles = 0x7f08005f;
    }

    public static final class color {
        public static final int bro_common_omnibox_speech_circles = 0x7f070016;
    }
}
