/*
 * Plain public-field message node; sub holds child nodes of the same type, forming a tree.
 */
package net.obnevex.jvmon.commands.server.dto;

import java.util.List;

public class JvmOnEventMessageDto {
    public boolean match;
    public boolean resolved;
    public String type;
    public String cond;
    public String txt;
    public List<JvmOnEventMessageDto> sub;
}
