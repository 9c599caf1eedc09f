/*
 * Maps resource names to the integer identifiers that Android's resource system resolves at run
 * time, with one nested class per resource kind. Code looks up a layout, view, string, color,
 * drawable or array by passing one of these constants. The fields are compile-time constants, so
 * their values are copied into any class that reads them, and changing one here without rebuilding
 * those classes leaves them with stale numbers.
 */
package com.htc.clicker;

public final class R {
    /**
     * Empty, so no custom attributes are declared.
     */
    public static final class attr {
    }
    public static final class color {
        /**
         * Within each kind, the values share a prefix and differ only in the low digits.
         * Declaration order does not follow numeric order: yellow is 0x7f050000 and markup is
         * 0x7f050001.
         */
        public static final int markup=0x7f050001;
        public static final int yellow=0x7f050000;
    }
    public static final class drawable {
        public static final int ja_pqwerty_sip=0x7f020000;
        public static final int p20_sip=0x7f020001;
        public static final int sip=0x7f020002;
        public static final int sip_of_google=0x7f020003;
    }
    /**
     * These identify views within the layouts listed below.
     */
    public static final class id {
        public static final int calibration_text=0x7f090001;
        public static final int clicker=0x7f090002;
        public static final int guide_message=0x7f090000;
        public static final int message=0x7f090005;
        public static final int restart=0x7f090003;
        public static final int restart_button=0x7f090004;
    }
    /**
     * Each layout name shares its prefix with a drawable and an array pair, for example
     * p20_clicker, p20_sip, p20_size and p20_pos.
     */
    public static final class layout {
        public static final int clicker=0x7f030000;
        public static final int clicker_of_google=0x7f030001;
        public static final int ja_pqwerty_clicker=0x7f030002;
        public static final int p20_clicker=0x7f030003;
    }
    public static final class string {
        public static final int ap_version_id=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int app_name_for_sip=0x7f060002;
        public static final int bias=0x7f060003;
        public static final int change_sip=0x7f060009;
        public static final int complete_message=0x7f060005;
        public static final int complete_message_for_touch_tool=0x7f06000f;
        public static final int generating_message=0x7f06000b;
        public static final int guide_message=0x7f060004;
        public static final int guide_message_without_hint=0x7f06000e;
        public static final int keys=0x7f060010;
        public static final int next=0x7f06000d;
        public static final int pangram=0x7f060006;
        public static final int reset=0x7f060008;
        public static final int restart_message=0x7f060007;
        public static final int simulate=0x7f06000a;
        public static final int simulation_complete_message=0x7f06000c;
    }
    /**
     * Size and position arrays come in pairs, for example size 0x7f080000 with pos 0x7f080001.
     */
    public static final class array {
        public static final int ja_pqwerty_pos=0x7f080007;
        public static final int ja_pqwerty_size=0x7f080006;
        public static final int p20_pos=0x7f080003;
        public static final int p20_size=0x7f080002;
        public static final int pos=0x7f080001;
        public static final int posOfGoogle=0x7f080005;
        public static final int sip_names=0x7f080008;
        public static final int size=0x7f080000;
        public static final int sizeOfGoogle=0x7f080004;
    }
}
