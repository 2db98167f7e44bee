/*
 * Diagnostic entry holding a description, an optional Throwable and its creation time, taken from
 * Joda DateTime.now() as ISO-8601 text. toString renders all three inside braces, and throwable
 * prints as null when absent.
 */
package com.fenvovex.fhomeradio.common.diagnostic;

import org.joda.time.DateTime;

public class Log {
    private String desc;
    private Throwable throwable;
    private String time;

    public Log(String desc) {
        this.desc = desc;
        this.time = DateTime.now().toString();
    }

    public Log(String desc, Throwable throwable) {
        this.desc = desc;
        this.throwable = throwable;
        this.time = DateTime.now().toString();
    }

    @Override
    public String toString() {
        return "{" +
                "time='" + time + '\'' +
                ", desc='" + desc + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
