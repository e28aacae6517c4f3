package com.melmerix.bill.net;

/**
 * One error report; its class name is the cloud class the report is saved in.
 */
public class ErrorModel {
    public int code;
    public String result;
    public String type;
}
