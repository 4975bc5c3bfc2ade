/*
 * Pairs a code with a message and is held in the Error field of ApiResponseModel.
 */
package com.veldarex.lastgrab.models;

@SuppressWarnings("unused")
public class ApiErrorModel {

    public int Code;
    public String Message;

    public ApiErrorModel(int code, String message) {
        this.Code = code;
        this.Message = message;
    }

}
