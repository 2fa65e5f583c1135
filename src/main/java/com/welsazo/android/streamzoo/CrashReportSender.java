package com.welsazo.android.streamzoo;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

import java.util.Map;

/**
 * Sends ACRA's crash reports to the app's server as a log message, the way ServerApi's other logs go.
 */
public final class CrashReportSender implements ReportSender {

    @Override
    public void send(CrashReportData report) {
        String[] fields = new String[report.size()];
        String[] values = new String[report.size()];
        int i = 0;
        for (Map.Entry<ReportField, String> entry : report.entrySet()) {
            fields[i] = entry.getKey().name();
            values[i++] = entry.getValue();
        }
        ServerApi.logCrashReport(fields, values);
    }
}
