package com.daldavel.module;

/**
 * Code values are negative, except Success, which is 0.
 */
public class C2SModuleError {
    public enum Code {
        Success(0),
        Fail(-1),
        InvalidArg(-2),
        FailOperation(-3),
        CancelOperation(-4),
        FailInitialization(-5),
        NotSupported(-6),
        /**
         * The values are not contiguous. Callers should compare codes by name or value, not by
         * their order in this list.
         */
        OperationPending(-29),

        PermissionDenied(-99),  // 권한 획득 실패

        NeedLogin(-200),
        NeedGeustLogin(-202),
        NeedRestore(-300),
        NetworkError(-301),                 // 통신 실패
        ServerResponseFail(-302),
        PurchaseStateUnavilable(-303),      // 현재 구매 및 복구 불가능 상태.
        PurchaseTransactionError(-304),     // Purchase 시 트랜젝션에 에러가 발생
        NeedInitialize(-305),
        RestoreNotOwnedItem(-306),          // 복구 진행 가능하나 구매한 아이템 없음
        NotOwned(-307),                     // 구매한 아이템이 아님

        InvalidJsonFormat(-4000),      // JSON포맷 오류

        FailConvertToJsonFormat(-4001), // Json형태의 문자열로 표현 실패

        FailCanMakePayments(-5000),     // 결재 가능 여부 확인 실패
        Broken(-8001),
        MemoryExceed(-8002),    // 해당 메모리 사이즈를 초과
        Unknown(-1444445);      // 알려지지 않은 에러

        private int value;

        public int getValue() {
            return value;
        }

        Code(final int value) {
            this.value = value;
        }
    }

    private String _message;
    private Code _code;

    /**
     * The default error means Success with an empty message. Callers return it for accepted
     * operations.
     */
    public C2SModuleError() {
        setError("", Code.Success);
    }
    public C2SModuleError(final String message, final Code code) {
        setError(message, code);
    }

    @Override
    public String toString() {
        // Message and code appear together, for example " : Success" for the default error.
        return "" + _message + " : " + _code;
    }

    public void setError(final String message, final Code code) {
        _message = message;
        _code = code;
    }

    public String getMessage() {
        return _message;
    }

    public Code getCode() {
        return _code;
    }

    /**
     * Gives the numeric value, for example -4000 for InvalidJsonFormat.
     */
    public int getCodeToInteger () {
        return _code.getValue();
    }
}
