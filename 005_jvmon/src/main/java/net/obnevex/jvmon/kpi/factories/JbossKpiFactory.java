/*
 * Registers JBoss KPIs. Three fixed thread and pool metrics are added at setup. Then, for each
 * reading key, either a listed ManagedConnectionPool property is filed under
 * /Database/<pool>/Count, or a servlet statistic is filed under /Web/<servlet>/.... The
 * connection-pool pattern is tried first, and the servlet pattern only when it fails.
 */
package net.obnevex.jvmon.kpi.factories;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.kpi.KpiConfigManager;
import net.obnevex.jvmon.kpi.KpiDesc;
import net.obnevex.jvmon.kpi.KpiFactory;
import net.obnevex.jvmon.kpi.util.Pattern2;

public class JbossKpiFactory implements KpiFactory {

    /**
     * The placeholders cp and p are read back as groups of those names. Both reject dots, so p is
     * the single segment after the quoted object name.
     */
    static Pattern2 JBOSS_ManagedConnectionPool_Pattern1 = Pattern2.compile2("\"jboss.jca:name=£cp,service=ManagedConnectionPool\".£p", "[^.]+", "[^.]+");
    /**
     * The five placeholders take these regexes in order. Only propName may contain dots, while the
     * servlet name stops at a dot, comma or quote.
     */
    static Pattern2 JBOSS_Web_j2eeTypeServlet_Pattern2 = Pattern2.compileSubPatterns2(
            "\"jboss.web:J2EEApplication=£a1,J2EEServer=£a2,WebModule=£a3,j2eeType=Servlet,name=£name\".£propName"
            ,
            "[^.,\"]+"
            ,
            "[^.,\"]+"
            ,
            "[^.,\"]+"
            ,
            "[^.,\"]+"
            ,
            "[^,\"]+"
    );

    public JbossKpiFactory() {
    }

    @Override
    public void createStaticKpis(KpiConfigManager curves) {
        curves.add(new KpiDesc("\"jboss.system:type=ServerInfo\".ActiveThreadCount", "/Threading", "JBossThreads", "JBoss threads"));
        curves.add(new KpiDesc("\"jboss:service=invoker,type=pooled\".CurrentClientPoolSize", "/Threading", "JBoss Pools","CurrentClientPoolSize"));
        curves.add(new KpiDesc("\"jboss:service=invoker,type=pooled\".CurrentThreadPoolSize", "/Threading", "JBoss Pools","CurrentThreadPoolSize"));
    }

    @Override
    public void createKpisFor(NamePath o, Object value, KpiConfigManager curves) {
        // Uses find, so the pattern may match inside a longer key.
        Pattern2.Matcher2 m = JBOSS_ManagedConnectionPool_Pattern1.matcher(o.toString());
        if (m.find()) {
            String propName = m.group("p");
            switch (propName) {
                case "ConnectionCount":
                case "ConnectionCreatedCount":
                case "ConnectionDestroyedCount":
                case "MaxConnectionInUseCount":
                case "MinSize":
                case "MaxSize": {
                    curves.add(new KpiDesc(o.toString(), "/Database/" + m.group("cp") + "/Count", m.group("cp"), propName));
                    break;
                }
            }
        } else {
            m = JBOSS_Web_j2eeTypeServlet_Pattern2.matcher(o.toString());
            if (m.find()) {
                switch (m.group("propName")) {
                    case "requestCount": {
                        curves.add(new KpiDesc(o.toString(), "/Web/" + m.group("name") + "/Requests", m.group("name"), m.group("propName")));
                        // The second curve uses the same source key and is flagged as delta, so it
                        // plots per-record change next to the raw count.
                        curves.add(new KpiDesc(o.toString(), "/Web/" + m.group("name") + "/Requests", m.group("name") + " Delta", m.group("propName")).setDelta(true));
                        break;
                    }
                    case "errorCount": {
                        curves.add(new KpiDesc(o.toString(), "/Web/" + m.group("name") + "/Requests", m.group("name"), m.group("propName")));
                        curves.add(new KpiDesc(o.toString(), "/Web/" + m.group("name") + "/Requests", m.group("name") + " Delta", m.group("propName")).setDelta(true));
                        break;
                    }
                    // Minimum and maximum time each get a single raw curve under /Time.
                    case "maxTime": {
                        curves.add(new KpiDesc(o.toString(), "/Web/" + m.group("name") + "/Time", m.group("name"), "maxTime"));
                        break;
                    }
                    case "minTime": {
                        curves.add(new KpiDesc(o.toString(), "/Web/" + m.group("name") + "/Time", m.group("name"), "minTime"));
                        break;
                    }
                    case "processingTime": {
                        // The raw processing time goes to CumulativeTime, while its delta joins
                        // min and max time under Time.
                        curves.add(new KpiDesc(o.toString(), "/Web/" + m.group("name") + "/CumulativeTime", m.group("name"), "processingTime"));
                        curves.add(new KpiDesc(o.toString(), "/Web/" + m.group("name") + "/Time", m.group("name"), "processingTime").setDelta(true));
                        break;
                    }
                }
            }
        }
    }


}
