package com.daldavel.module;

/**
 * Network settings of the social module and the login-center answers the SNS hub reads.
 */
public class C2SModuleNetwork {
    /**
     * Static, so one setting holds for every module and thread, with no locking.
     */
    public static boolean isShowLog = false;
    public static boolean useStaging = false;

    /**
     * Plain fields with no defaults of their own. An absent value stays 0 or null, so errno 0
     * looks the same as a missing errno.
     */
    public static class ResponseLoginData {
        public int errno;
        public String vid;
        public String sessionkey;
        public String block_title;
        public String block_message;
        public String block_button;
        public int block_action;
        public String block_customerLink;
        public String block_customerButton;
    }

    public static class ResponseUpdateData {
        public int errno;
        public String vid;
        public String sessionkey;
        public String block_title;
        public String block_message;
        public String block_button;
        public int block_action;
        public String block_customerLink;
        public String block_customerButton;
    }
}
