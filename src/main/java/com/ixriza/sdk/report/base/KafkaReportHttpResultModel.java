package com.ixriza.sdk.report.base;

/**
 * The report endpoint's answer: code 0 is success.
 */
public class KafkaReportHttpResultModel {
    public int code;
    public String msg;
}
