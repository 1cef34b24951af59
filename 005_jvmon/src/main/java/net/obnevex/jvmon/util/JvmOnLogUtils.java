/*
 * Builds the header and footer records that frame a monitoring run, and a one-line error string.
 * headerElement and footerElement fill an object element with an annotation carrying the monitor
 * version, a timestamp, optional monitored-VM ids, the trimmed app/server/run ids, the live thread
 * count and a memory reading; the footer also adds the chronometer's elapsed time. header and
 * footer only serialize those elements to TSON text in the SIMPLE style, so any field change
 * belongs in the element methods. error bypasses the element writer and concatenates its text
 * directly.
 */
package net.obnevex.jvmon.util;

import java.time.Instant;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.MemInfo;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementAnnotation;
import net.obnevex.nuts.elem.NElementFormatterStyle;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.mon.NChronometer;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnLogUtils {
    public static NElement headerElement(Instant now, String runId, String appId, String serverId, JvmOnMonitoredVm jvmOn) {
        // Memory is read once per call, so the free and used values below come from the same
        // reading.
        MemInfo i = JvmOnUtils.getMemoryInfo();
        NObjectElementBuilder b = NElement.ofObjectBuilder();
        // The annotation name is what tells a reader of the log whether the record opens
        // ("HEADER") or closes ("FOOTER") a run.
        b.addAnnotation(NElementAnnotation.of("HEADER",
                NElement.ofPair("jvmOn", "1.3.0")
        ))
                .add("date", JvmOnUtils.formatTimeStamp(now))
        ;
        // With no monitored VM the record simply carries no VM fields; every other field is always
        // written.
        if (jvmOn != null) {
            b.add("vmId", jvmOn.getVmid());
            b.add("vmId", jvmOn.getLongName());
        }
        b.add("appId", NStringUtils.trim(appId));
        b.add("serverId", NStringUtils.trim(serverId));
        b.add("monitorRunId", NStringUtils.trim(runId));
        // Thread.getAllStackTraces() maps every live thread of the JVM running this code, so its
        // size is that JVM's thread count at this moment.
        b.add("monitorThreads", Thread.getAllStackTraces().size());
        b.add("monitorFreeMem", JvmOnUtils.BYTES_SIZE_FORMATTER.format(i.free));
        b.add("monitorUsedMem", JvmOnUtils.BYTES_SIZE_FORMATTER.format(i.used));
        return b.build();
    }

    /**
     * Produces exactly headerElement's content as one plain TSON string; two calls differ in date,
     * threads and memory.
     */
    public static String header(Instant now, String runId, String appId, String serverId, JvmOnMonitoredVm jvmOn) {
        return NElementWriter.ofTson()
                .formatter(NElementFormatterStyle.SIMPLE)
                .formatPlain(
                        headerElement(now, runId, appId, serverId, jvmOn)
                );
    }

    public static String footer(Instant now, String runId, String appId, String serverId, JvmOnMonitoredVm jvmOn, NChronometer ch) {
        return NElementWriter.ofTson()
                .formatter(NElementFormatterStyle.SIMPLE)
                .formatPlain(
                        footerElement(now, runId, appId, serverId, jvmOn, ch)
                );
    }

    public static NElement footerElement(Instant now, String runId, String appId, String serverId, JvmOnMonitoredVm jvmOn, NChronometer ch) {
        MemInfo i = JvmOnUtils.getMemoryInfo();
        NObjectElementBuilder b = NElement.ofObjectBuilder();
        b.addAnnotation(NElementAnnotation.of("FOOTER",
                NElement.ofPair("jvmOn", "1.3.0")
        ))
                .add("date", JvmOnUtils.formatTimeStamp(now))
        ;
        if (jvmOn != null) {
            b.add("vmId", jvmOn.getVmid());
            b.add("vmId", jvmOn.getLongName());
        }
        b.add("appId", NStringUtils.trim(appId));
        b.add("serverId", NStringUtils.trim(serverId));
        b.add("monitorRunId", NStringUtils.trim(runId));
        b.add("monitorThreads", Thread.getAllStackTraces().size());
        b.add("monitorFreeMem", JvmOnUtils.BYTES_SIZE_FORMATTER.format(i.free));
        b.add("monitorUsedMem", JvmOnUtils.BYTES_SIZE_FORMATTER.format(i.used));
        // ch must be non-null; its toString() text is written as-is, in whatever format the
        // chronometer uses.
        b.add("execTime", ch.toString());
        return b.build();
    }

    /**
     * Built by plain concatenation, so vmId and message appear verbatim with no quoting or
     * escaping.
     */
    public static String error(Instant now, String runId, String vmId, String message) {
        return "@FOOTER([" + JvmOnUtils.formatTimeStamp(now) + "] <<ERROR>> JVM " + vmId + " : " + message;
    }

}
