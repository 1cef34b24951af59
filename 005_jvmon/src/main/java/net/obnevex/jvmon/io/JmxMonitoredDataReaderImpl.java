/*
 * Reads a monitoring log in order and turns it into JmxMonitoredData records, one per call to
 * next(). Lines before the first line starting with "#### " are kept as free header text. Each
 * "#### " line opens a record whose date and properties come from parseHeader, and the key=value
 * lines after it fill that record's data map. A record ends only when the following marker or the
 * end of input is seen, so next() holds the record being filled in last and hands it out one call
 * later. The status field moves from HEADER to DATA on the first marker and never goes back;
 * skip() shares that state but consumes lines without building records.
 */
package net.obnevex.jvmon.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.obnevex.common.mon.ProgressMonitor;
import net.obnevex.common.mon.ProgressMonitorInputStream2;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.io.JmxMonitoredDataReader;
import net.obnevex.jvmon.api.util.JmxMonitoredData;
import net.obnevex.jvmon.util.JvmOnNumberUtils;
import net.obnevex.jvmon.util.JvmOnStringUtils;

public class JmxMonitoredDataReaderImpl implements JmxMonitoredDataReader {

    // one per reader: a SimpleDateFormat is not safe for use by several threads at once
    private final SimpleDateFormat monDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
    private BufferedReader reader;
    /**
     * Collects every line seen before the first marker, joined by "\n" with no trailing newline;
     * it is never cleared.
     */
    private StringBuilder header = new StringBuilder();

    /**
     * Wraps the file stream in a progress-reporting stream sized by file.length(), so the monitor
     * advances as lines are read; the reader decodes with the platform default charset because
     * none is given.
     */
    public JmxMonitoredDataReaderImpl(File file, ProgressMonitor mon2) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        ProgressMonitorInputStream2 mon = new ProgressMonitorInputStream2(fis, file.length(), mon2);
        this.reader = new BufferedReader(new InputStreamReader(mon));
    }
    private final int HEADER = 0;
    private final int DATA = 1;
    /**
     * HEADER until the first "#### " line is read, then DATA for the rest of the reader's life.
     */
    private int status = HEADER;
    /**
     * Record currently being filled; null before the first marker and again once next() has
     * returned the final record at end of input.
     */
    private JmxMonitoredData last = null;

    /**
     * Takes the text between the first '[' and the first ']' as a timestamp in monDateFormat; on a
     * ParseException the trace is printed and the date stays null. The text after the first ';'
     * past ']' has each ';' turned into a newline and is loaded into the record's header, so
     * "[ts]x;a=1;b=2" loads "a=1\nb=2"; with no such ';', pv is -1 and the whole line is loaded.
     */
    public void parseHeader(String line, JmxMonitoredData d) throws IOException {
        Date date = null;
        int endIndex = line.indexOf("]");
        try {
            date = monDateFormat.parse(line.substring(line.indexOf("[") + 1, endIndex));
        } catch (ParseException e) {
            e.printStackTrace(System.out);
        }
        int pv = line.indexOf(';', endIndex + 1);
        String ss = line.substring(pv + 1).replace(';', '\n');
        StringReader sr = new StringReader(ss);
        d.setDate(date);
        d.getHeader().load(sr);
    }
    
    /**
     * Parses and discards count records through next(); a zero or negative count does nothing.
     */
    public void skip(int count) throws IOException {
        while (count>0){
            count--;
            next();
        }
    }

    /**
     * The header text is complete only once a marker line has been reached, so before that this
     * throws IllegalArgumentException.
     */
    public String getHeader() throws IOException {
        switch (status) {
            case HEADER: {
                throw new IllegalArgumentException("Should call at least once : next()");
            }
        }
        return header.toString();
    }

    @Override
    public JmxMonitoredData next() throws IOException {
        String line = null;
        while ((line = this.reader.readLine()) != null) {
            switch (status) {
                case HEADER: {
                    // The first marker ends the free header text and starts the first record,
                    // which is not returned until the next marker or end of input.
                    if (line.startsWith("#### ")) {
                        status = DATA;
                        last = new JmxMonitoredData();
                        parseHeader(line, last);
                    } else {
                        if (header.length() > 0) {
                            header.append("\n");
                        }
                        header.append(line);
                    }
                    break;
                }
                case DATA: {
                    // A new marker closes the record in progress: that record is returned, and the
                    // new one, already parsed from this line, waits in last for the next call.
                    if (line.startsWith("#### ")) {
                        JmxMonitoredData n = last;
                        last = new JmxMonitoredData();
                        parseHeader(line, last);
                        if (n != null) {
                            return n;
                        }
                    } else {
                        // The '=' must come after at least one character; lines without one, or
                        // starting with one, are printed as ignored.
                        if (line.indexOf('=') > 0) {
                            int indexOfEq = -1;
                            char[] chars = line.toCharArray();
                            boolean inQuote = false;
                            // Finds the first '=' outside double quotes; a backslash skips the
                            // character after it, so an escaped quote does not toggle inQuote. If
                            // every '=' is quoted, indexOfEq stays -1 and the line is dropped
                            // without a message.
                            for (int i = 0; i < chars.length; i++) {
                                if (chars[i] == '\\') {
                                    // skip the escaped character
                                    i++;
                                } else if (chars[i] == '"') {
                                    inQuote = !inQuote;
                                } else if (chars[i] == '=' && !inQuote) {
                                    indexOfEq = i;
                                    break;
                                }
                            }
                            if (indexOfEq >= 0) {
                                String k = line.substring(0, indexOfEq);
                                // Only one trailing space is cut, so "a = 1" gives the key "a" and
                                // the trimmed value "1".
                                if (k.endsWith(" ")) {
                                    k = k.substring(0, k.length() - 1);
                                }
                                JvmOnParam nk = JvmOnParam.parse(k);
                                String v = line.substring(indexOfEq + 1).trim();
                                Object ov = null;
                                // An empty value is stored as null. Otherwise a value starting
                                // with a double quote is unescaped before any number test. Then
                                // int, long and double are tried, narrowest first, followed by the
                                // literals true, false, null and [] (an empty Object array);
                                // anything else stays a raw string.
                                if (v.length() > 0) {
                                    if (v.startsWith("\"")) {
                                        ov = JvmOnStringUtils.unescapeString(v);
                                    } else if (JvmOnNumberUtils.isInt(v)) {
                                        ov = Integer.parseInt(v);
                                    } else if (JvmOnNumberUtils.isLong(v)) {
                                        ov = Long.parseLong(v);
                                    } else if (JvmOnNumberUtils.isDouble(v)) {
                                        ov = Double.parseDouble(v);
                                    } else if ("true".equals(v)) {
                                        ov = true;
                                    } else if ("false".equals(v)) {
                                        ov = false;
                                    } else if ("null".equals(v)) {
                                        ov = null;
                                    } else if ("[]".equals(v)) {
                                        ov = new Object[0];
                                    } else {
                                        ov = v;
                                    }
                                }
                                last.getData().put(nk, ov);
                            }
                        } else {
                            System.out.println("Ignored " + line);
                        }
                    }
                    break;
                }
            }
        }
        // At end of input the pending record is handed out once and last is cleared, so every
        // later call returns null.
        JmxMonitoredData n = last;
        if (n != null) {
            last = null;
        }
        return n;
    }
    
    /**
     * Moves past records without parsing them and without touching last or header. It consumes
     * lines up to and including the second marker line it meets, or up to end of input. In HEADER
     * state the first marker also switches status to DATA, and the lines before it are not added
     * to header.
     */
    public void skip() throws IOException {
        String line = null;
        boolean hasLast=false;
        while ((line = this.reader.readLine()) != null) {
            switch (status) {
                case HEADER: {
                    if (line.startsWith("#### ")) {
                        status = DATA;
                        hasLast = true;
                    }
                    break;
                }
                case DATA: {
                    if (line.startsWith("#### ")) {
                        if (hasLast) {
                            return;
                        }
                        hasLast = true;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
    }


}
