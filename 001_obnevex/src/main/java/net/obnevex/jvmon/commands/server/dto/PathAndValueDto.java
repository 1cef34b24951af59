/*
 * Plain two-field holder, filled by the two-argument constructor or left null by the no-argument
 * one.
 */
package net.obnevex.jvmon.commands.server.dto;

public class PathAndValueDto {
    public String p;
    public Object v;

    public PathAndValueDto(String p, Object v) {
        this.p = p;
        this.v = v;
    }

    public PathAndValueDto() {
    }
}
