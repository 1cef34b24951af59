/*
 * Reads a monitoring log made of records that each run from an "@HEADER(" line, through key=value
 * lines, to an "@FOOTER(" line, and can walk them in either direction over a
 * RandomAccessLineReader. next() dispatches on the reader's orientation, either to nextForward,
 * which starts a record at its header line, or to nextBackward, which starts at its footer line.
 * It keeps index as the count of forward reads minus backward ones. Both parsers look one line
 * ahead through peekLine and can return a line through pushback, sharing the peeked deque.
 * setOrientation uses that deque and index to reposition the cursor when the direction flips, and
 * the static readKeyVal turns one data line into a typed key and value.
 */
package net.obnevex.jvmon.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;

import net.obnevex.common.io.RandomAccessLineReader;
import net.obnevex.common.io.RandomAccessOrientation;
import net.obnevex.common.util.Tuple2;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.io.RandomAccessJmxMonitoredDataReader;
import net.obnevex.jvmon.api.util.JmxMonitoredData;
import net.obnevex.jvmon.util.JvmOnNumberUtils;
import net.obnevex.jvmon.util.JvmOnStringUtils;

public class RandomAccessJmxMonitoredDataReaderImpl implements RandomAccessJmxMonitoredDataReader {

    // one per reader: a SimpleDateFormat is not safe for use by several threads at once
    private final SimpleDateFormat monDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
    private final int HEADER = 0;
    private final int DATA = 1;
    private final int FOOTER = 2;

    private RandomAccessLineReader reader;
    /**
     * Net count of records returned by next(): plus one per forward record, minus one per backward
     * record. The repositioning read in setOrientation leaves it alone, so three forward reads
     * followed by one backward read leave it at 2.
     */
    private int index;
    private StringBuilder header = new StringBuilder();
    private StringBuilder footer = new StringBuilder();
    private int status = HEADER;
    /**
     * Lines read from the file but not yet consumed, served ahead of the file by readLine. Along
     * the shown call paths it holds at most one line, because peekLine adds only when it is empty
     * and pushback runs only after readLine has emptied it.
     */
    private Deque<String> peeked = new LinkedList<>();

    public RandomAccessJmxMonitoredDataReaderImpl(File file) throws FileNotFoundException {
        this.reader = new RandomAccessLineReader(file);
    }

    /**
     * Splits the line at the first '=' outside double quotes, with a backslash skipping the
     * character after it. It returns null when the line has no '=' past its first character or
     * when every '=' is quoted, as for "\"x=y\"". One trailing space is cut from the key, the
     * value is trimmed, and an empty value maps to null.
     */
    public static Tuple2<JvmOnParam,Object> readKeyVal(String line) throws IOException {
        if (line.indexOf('=') > 0) {
            int indexOfEq = -1;
            char[] chars = line.toCharArray();
            boolean inQuote = false;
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
                if (k.endsWith(" ")) {
                    k = k.substring(0, k.length() - 1);
                }
                JvmOnParam nk = JvmOnParam.parse(k);
                String v = line.substring(indexOfEq + 1).trim();
                Object ov = null;
                // A quoted value is unescaped before any number test, so "\"42\"" stays text. Then
                // int, long and double are tried, narrowest first, followed by the literals true,
                // false, null and [] (an empty Object array); anything else is kept as the raw
                // string.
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
                return new Tuple2<>(nk, ov);
            }else{
                return null;
            }
        } else{
            return null;
        }
    }

    /**
     * Reads the timestamp between the first '[' and ']' with monDateFormat, printing the trace and
     * leaving the date null if it does not parse. The text after the first ';' past ']' has each
     * ';' replaced by a newline and is loaded into the record's header, so "[ts]x;a=1;b=2" loads
     * "a=1\nb=2".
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
     * Parses like parseHeader but loads into the footer. Both methods call setDate, so whichever
     * line is parsed last sets the record's date: the footer's when reading forward, and the
     * header's when reading backward.
     */
    public void parseFooter(String line, JmxMonitoredData d) throws IOException {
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
        d.getFooter().load(sr);
    }

    public RandomAccessOrientation getOrientation() throws IOException {
        return reader.getOrientation();
    }

    @Override
    public void setOrientation(boolean forward) throws IOException {
        RandomAccessOrientation o = forward ? RandomAccessOrientation.FORWARD : RandomAccessOrientation.BACKWARD;
        if (o != reader.getOrientation()) {
            reader.setOrientation(o);
            // The cursor sits past the record just read: lines peeked beyond it are stepped back
            // over, then that record is skipped, so that the next read gives its neighbour.
            for (int i = peeked.size(); i > 0; i--) {
                reader.readLine();
            }
            peeked.clear();
            // The skip runs only while index is positive. It calls the direction parser directly,
            // so index stays unchanged.
            if (index > 0 && forward) {
                nextForward();
            } else if (index > 0) {
                nextBackward();
            }
        }
    }

    public String getHeader() throws IOException {
        switch (status) {
            case HEADER: {
                throw new IllegalArgumentException("Should call at least once : next()");
            }
        }
        return header.toString();
    }

    @Override
    public boolean hasNext() throws IOException {
        return reader.hasMore();
    }

    @Override
    public JmxMonitoredData next() throws IOException {
        switch (reader.getOrientation()){
            case FORWARD: {
                JmxMonitoredData t = nextForward();
                if(t!=null){
                    index++;
                }
                return t;
            }
            case BACKWARD: {
                JmxMonitoredData t = nextBackward();
                if(t!=null){
                    index--;
                }
                return t;
            }
        }
        return null;
    }

    @Override
    public int getIndex() {
        return index;
    }

    /**
     * Puts the line at the front of peeked, so the next readLine or peekLine returns it again;
     * null, meaning end of input, is not stored.
     */
    private void pushback(String line){
        if(line!=null) {
            peeked.addFirst(line);
        }
    }

    /**
     * Returns the next line without consuming it, filling peeked from the file when it is empty;
     * an IOException is rethrown unchecked.
     */
    private String peekLine(){
        if(peeked.size()>0){
            return peeked.peek();
        }
        try {
            String s = reader.readLine();
            if(s==null){
                return null;
            }
            peeked.add(s);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Consumes the next line, taking peeked lines before reading the file.
     */
    private String readLine(){
        if(!peeked.isEmpty()){
            return peeked.removeFirst();
        }
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public JmxMonitoredData nextForward() throws IOException {
        String line = peekLine();
        if(line==null){
            return null;
        }
        JmxMonitoredData last = null;
        if (line.startsWith("@HEADER(")) {
            last = new JmxMonitoredData();
            line=readLine();
            parseHeader(line, last);
            while ((line = readLine()) != null) {
                if (line.startsWith("@HEADER(")) {
                    pushback(line);
                    break;
                } else if (line.startsWith("@FOOTER(")) {
                    parseFooter(line, last);
                    break;
                } else {
                    Tuple2<JvmOnParam, Object> kv = readKeyVal(line);
                    if (kv != null) {
                        last.getData().put(kv.getValue1(), kv.getValue2());
                    } else {
                        // Lines that readKeyVal rejects are printed and skipped, and the record
                        // stays open.
                        System.out.println("Ignored " + line);
                    }
                }
            }
        }else{
            return null;
        }
        return last;
    }

    public JmxMonitoredData nextBackward() throws IOException {
        String line = peekLine();
        if(line==null){
            return null;
        }
        JmxMonitoredData last = null;
        if (line.startsWith("@FOOTER(")) {
            last = new JmxMonitoredData();
            line=readLine();
            parseFooter(line, last);
            while ((line = readLine()) != null) {
                if (line.startsWith("@HEADER(")) {
                    parseHeader(line, last);
                    break;
                } else if (line.startsWith("@FOOTER(")) {
                    pushback(line);
                    break;
                } else {
                    Tuple2<JvmOnParam, Object> kv = readKeyVal(line);
                    if (kv != null) {
                        last.getData().put(kv.getValue1(), kv.getValue2());
                    } else {
                        System.out.println("Ignored " + line);
                    }
                }
            }
        }else{
            return null;
        }
        return last;
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
    }

}
