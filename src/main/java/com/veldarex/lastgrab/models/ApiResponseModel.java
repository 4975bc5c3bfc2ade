/*
 * Generic envelope holding a typed payload, a success flag and an ApiErrorModel.
 */
package com.veldarex.lastgrab.models;

public class ApiResponseModel<T> {
    public T Data;
    public boolean Success;
    public ApiErrorModel Error;
}
