/*
 * Holds a login flag that is read through a static getter, and two enums that map constants to
 * fixed strings: module names and error texts.
 */
package com.daldavel.module.manager;

public class ModuleEngagement {

    private static boolean isLoggedIn = false;

    public static boolean getIsLoggedIn() {
        return isLoggedIn;
    }

    /**
     * Each constant carries a lowercase string for its module.
     */
    public enum MODULE_NAME {
        SOCIAL("social"),
        MERCURY("mercury"),
        OFFERWALL("offerwall"),
        GAME("game");

        private String value;

        private MODULE_NAME(String value) {
            setValue(value);
        }

        public String getValue() {
            return value;
        }

        private void setValue(String value) {
            this.value = value;
        }
    }

    public enum ERROR_MESSAGE {
        INVALID_JSON_FORMAT("Invalid json format."),
        INVALID_ARGUMENT("Invalid argument."),
        FAILED_OPERATION("Failed operation.");

        private String value;

        ERROR_MESSAGE(String value) {
            setValue(value);
        }

        public String getValue() {
            return value;
        }

        /**
         * The setter is public and enum constants are shared, so changing a message changes it for
         * every caller.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }
}
