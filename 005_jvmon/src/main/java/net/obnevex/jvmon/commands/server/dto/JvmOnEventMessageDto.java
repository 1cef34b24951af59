/*
 * Message tree for an event, with a match flag, type, condition text, display text and child
 * messages in sub.
 */
package net.obnevex.jvmon.commands.server.dto;

import java.util.List;

public class JvmOnEventMessageDto {
    public boolean match;
    public String type;
    public String cond;
    public String txt;
    public List<JvmOnEventMessageDto> sub;

}
