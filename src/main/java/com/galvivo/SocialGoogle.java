package com.galvivo;

import com.galvivo.base.DataModel;

/**
 * Google 소셜 정보를 사용하기 위한 구조체와 리스너 정의
 */
public class SocialGoogle {
    /**
     * Google 프로파일 구조체
     */
    public static class ProfileGoogle extends DataModel {
        /**
         * 유저 ID
         */
        public String userId = "";
        /**
         * 유저 이메일
         */
        public String email = "";
        /**
         * 유저 이름
         */
        public String displayName = "";
        /**
         * 유저 profile image url
         */
        public String profileImageUrl = "";
    }

    /**
     * Google 요청 전용 리스너
     */
    public interface SocialRequestListener {
        /**
         * data comes as plain text, not as parsed JSON.
         */
        void onComplete(ResultAPI result, String data);
    }
}
