/*
 * Plain public-field event record: date, path, untyped value, details map and nested message.
 */
package net.obnevex.jvmon.commands.server.dto;

import java.util.Map;

public class JvmOnEventDto {
    public String date;
    public String path;
    public Object value;
    public Map<String,Object> details;
    public JvmOnEventMessageDto message;

}
