/*
 * Holds string constants named after exception types, where each value spells exactly its own
 * field name, together with int constants for the HTTP status codes the server returns from web
 * service calls. All members are static and final, so they are read without creating an instance.
 */
package com.lanvetix.landabex.config;

public class ExceptionConstants{

    /**
     * Interruption, timeout and HTTP response failures, grouped apart from the general Java
     * exception names below.
     */
    public static final String InterruptedException = "InterruptedException";
    public static final String ConnectTimeoutException = "ConnectTimeoutException";
    public static final String SocketTimeoutException = "SocketTimeoutException";
    public static final String HttpResponseException = "HttpResponseException";

    /**
     * I/O, reflection, argument and state, casting, indexing, number parsing, security and
     * unsupported-operation failures.
     */
    public static final String IOException = "IOException";
    public static final String InstantiationException = "InstantiationException";
    public static final String NoSuchFieldException = "NoSuchFieldException";
    public static final String IllegalAccessException = "IllegalAccessException";
    public static final String ClassNotFoundException = "ClassNotFoundException";
    public static final String NoSuchMethodException = "NoSuchMethodException";
    public static final String IllegalArgumentException = "IllegalArgumentException";
    public static final String IllegalStateException = "IllegalStateException";
    public static final String ClassCastException = "ClassCastException";
    public static final String ArrayStoreException = "ArrayStoreException";
    public static final String IndexOutOfBoundsException = "IndexOutOfBoundsException";
    public static final String ArrayIndexOutOfBoundsException = "ArrayIndexOutOfBoundsException";
    public static final String StringIndexOutOfBounds = "StringIndexOutOfBounds";
    public static final String NegativeArraySizeException = "NegativeArraySizeException";
    public static final String NullPointerException = "NullPointerException";
    public static final String NumberFormatException = "NumberFormatException";
    public static final String SecurityException = "SecurityException";
    public static final String UnsupportedOperationException = "UnsupportedOperationException";

    /**
     * Arithmetic, cloning, monitor and thread-state failures.
     */
    public static final String ArithmeticException = "ArithmeticException";
    public static final String CloneNotSupportedException = "CloneNotSupportedException";
    public static final String IllegalMonitorStateException = "IllegalMonitorStateException";
    public static final String IllegalThreadStateException = "IllegalThreadStateException";

    //Represents the status code that server return after calling webservice
    public static final int HTTP_RESPONSE_STATUS_OK = 200;


    /**
     * Client-error codes: 401 means the request lacked valid authorisation, and 400 means the
     * server rejected it as malformed.
     */
    public static final int HTTP_RESPONSE_STATUS_UNAUTHORIZED = 401;
    public static final int HTTP_RESPONSE_STATUS_BAD_REQUEST = 400;

    /**
     * 405 means the HTTP method is not allowed for that URL, and 404 means no resource was found
     * there.
     */
    public static final int HTTP_RESPONSE_STATUS_METHOD_NOT_ALLOWED = 405;
    public static final int HTTP_RESPONSE_STATUS_NOT_FOUND = 404;
}
