/*
 * Plain pair of public fields, set by the two-argument constructor or left null by the empty one.
 */
package net.obnevex.jvmon.commands.server.dto;

public class TimeAndValueDto {
    public String t;
    public Object v;

    public TimeAndValueDto(String t, Object v) {
        this.t = t;
        this.v = v;
    }

    public TimeAndValueDto() {
    }
}
