/*
 * Declares the JBoss KPI curves. Three fixed thread and invoker-pool attributes are registered up
 * front. Each incoming parameter is matched first against the JCA ManagedConnectionPool pattern
 * and then against the servlet pattern, and curves are added only for the listed attribute names.
 * Matching uses KpiFactory.keyOf(param), while the descriptors store param.toString().
 */
package net.obnevex.jvmon.kpi.factories;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.kpi.KpiConfigManager;
import net.obnevex.jvmon.kpi.KpiDesc;
import net.obnevex.jvmon.kpi.KpiFactory;
import net.obnevex.jvmon.kpi.util.Pattern2;

public class JbossKpiFactory implements KpiFactory {

    /**
     * Both placeholders take "[^.]+". So
     * "jboss.jca:name=DefaultDS,service=ManagedConnectionPool".ConnectionCount gives cp=DefaultDS
     * and p=ConnectionCount, while a pool name containing a dot does not match.
     */
    static Pattern2 JBOSS_ManagedConnectionPool_Pattern1 = Pattern2.compile2("\"jboss.jca:name=£cp,service=ManagedConnectionPool\".£p", "[^.]+", "[^.]+");
    /**
     * Five placeholders with five sub-patterns. The first four stop at dots, commas and quotes,
     * while propName excludes only commas and quotes, so it may contain dots.
     */
    static Pattern2 JBOSS_Web_j2eeTypeServlet_Pattern2 = Pattern2.compileSubPatterns2("\"jboss.web:J2EEApplication=£a1,J2EEServer=£a2,WebModule=£a3,j2eeType=Servlet,name=£name\".£propName", "[^.,\"]+", "[^.,\"]+","[^.,\"]+","[^.,\"]+", "[^,\"]+");

    @Override
    public void createStaticKpis(KpiConfigManager curves) {
        curves.add(new KpiDesc("\"jboss.system:type=ServerInfo\".ActiveThreadCount",
                "/Threading", "JBossThreads", "JBoss threads"));
        curves.add(new KpiDesc("\"jboss:service=invoker,type=pooled\".CurrentClientPoolSize", "/Threading",
                "JBoss Pools", "CurrentClientPoolSize"
        ));
        curves.add(new KpiDesc("\"jboss:service=invoker,type=pooled\".CurrentThreadPoolSize", "/Threading",
                "JBoss Pools", "CurrentThreadPoolSize"
        ));
    }
    
    @Override
    public void createKpisFor(JvmOnParam param, Object value, KpiConfigManager curves) {
        String key = KpiFactory.keyOf(param);
        Pattern2.Matcher2 m = JBOSS_ManagedConnectionPool_Pattern1.matcher(key);
        if (m.find()) {
            String propName = m.group("p");
            switch (propName) {
                case "ConnectionCount":
                case "ConnectionCreatedCount":
                case "ConnectionDestroyedCount":
                case "MaxConnectionInUseCount":
                case "MinSize":
                case "MaxSize":
                    // Each pool gets its own /Database/<cp>/Count folder, with the pool name as
                    // the curve name and the property as the label.
                    curves.add(new KpiDesc(param.toString(), "/Database/" + m.group("cp") + "/Count"
                            , m.group("cp"), propName));
                    break;
            }
        } else if ((m = JBOSS_Web_j2eeTypeServlet_Pattern2.matcher(key)).find()) {
            switch (m.group("propName")) {
                // Counters get two descriptors on the same key. One holds the raw value; the other
                // is flagged with setDelta(true) and its name carries a " Delta" suffix.
                case "requestCount": {
                    curves.add(new KpiDesc(param.toString(), "/Web/" + m.group("name") + "/Requests", m.group("name"), m.group("propName")));
                    curves.add(new KpiDesc(param.toString(), "/Web/" + m.group("name") + "/Requests", m.group("name") + " Delta", m.group("propName")).setDelta(true));
                    break;
                }
                case "errorCount": {
                    curves.add(new KpiDesc(param.toString(), "/Web/" + m.group("name") + "/Requests", m.group("name"), m.group("propName")));
                    curves.add(new KpiDesc(param.toString(), "/Web/" + m.group("name") + "/Requests", m.group("name") + " Delta", m.group("propName")).setDelta(true));
                    break;
                }
                case "maxTime":
                    curves.add(new KpiDesc(param.toString(), "/Web/" + m.group("name") + "/Time", m.group("name"), "maxTime"));
                    break;
                case "minTime":
                    curves.add(new KpiDesc(param.toString(), "/Web/" + m.group("name") + "/Time", m.group("name"), "minTime"));
                    break;
                // Processing time is kept raw under CumulativeTime and, flagged as a delta, under
                // Time next to minTime and maxTime.
                case "processingTime":
                    curves.add(new KpiDesc(param.toString(), "/Web/" + m.group("name") + "/CumulativeTime", m.group("name"), "processingTime"));
                    curves.add(new KpiDesc(param.toString(), "/Web/" + m.group("name") + "/Time", m.group("name"), "processingTime").setDelta(true));
                    break;
            }
        }
    }


}
