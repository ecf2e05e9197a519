/*
 * Exception that carries a ResultAPI status for IAP failures; every constructor funnels into the
 * first, so the exception message is always the result's message and getIAPResult returns the
 * wrapped result.
 */
package com.galvivo.impl.iap;

import com.galvivo.ResultAPI;

public class IAPException extends Exception {
    ResultAPI mResult;
    public IAPException(ResultAPI result, Exception e){
        super(result.getMessage(), e);
        mResult = result;
    }
    public IAPException(ResultAPI result){
        this(result, null);
    }
    public IAPException(int statusCode, ResultAPI.Code errorCode, String message){
        this(new ResultAPI(statusCode, errorCode, message));
    }
    /**
     * e must not be null, since its toString becomes the result message.
     */
    public IAPException(int statusCode, ResultAPI.Code errorCode, Exception e){
        this(new ResultAPI(statusCode, errorCode, e.toString()), e);
    }
    public IAPException(int statusCode, ResultAPI.Code errorCode, String message, Exception e){
        this(new ResultAPI(statusCode, errorCode, message), e);
    }
    public ResultAPI getIAPResult(){
        return mResult;
    }
}
