/*
 * Event record holding a date string, name path, value, detail map and an optional message tree.
 */
package net.obnevex.jvmon.commands.server.dto;

import java.util.Map;

public class JvmOnNamePathEventDto {
    public String date;
    public String path;
    public Object value;
    public Map<String, Object> details;
    public JvmOnEventMessageDto message;

}
