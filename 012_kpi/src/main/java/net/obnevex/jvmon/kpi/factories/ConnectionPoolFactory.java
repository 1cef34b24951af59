/*
 * Turns connection-pool attribute keys into KPI curve descriptors, one parameter per call. A key
 * is first tried against the commons-pool GenericObjectPool pattern. Only if that fails are the
 * Oracle UCP pool-name rule and the OraPool pattern tried. Those two are checked independently, so
 * one key can yield curves from both.
 */
package net.obnevex.jvmon.kpi.factories;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.kpi.KpiConfigManager;
import net.obnevex.jvmon.kpi.KpiDesc;
import net.obnevex.jvmon.kpi.KpiFactory;
import net.obnevex.jvmon.kpi.util.Pattern2;

public class ConnectionPoolFactory implements KpiFactory {

    private Pattern2 ORA = Pattern2.compile(".+:type=(?<name>[a-zA-Z0-9-_.]+)\"\\.(?<ext>(OraPool.*))");
    private static Pattern DBCP = Pattern.compile("'org\\.apache\\.commons\\.(?<pool>(pool2|pool)):name=(?<name>[^,]+),type=GenericObjectPool'\\.(?<attr>[^,]+)");


    @Override
    public void createKpisFor(JvmOnParam param, Object value, KpiConfigManager curves) {
        String key = KpiFactory.keyOf(param);
        // DBCP expects single quotes around the object name. So
        // "org.apache.commons.pool2:name=db,type=GenericObjectPool".NumActive is matched through
        // this single-quoted copy, giving pool=pool2, name=db, attr=NumActive and the curve name
        // "pool2 db". The descriptor still stores the original key.
        String key2 = key.replace("\"", "'");
        Matcher matcher = DBCP.matcher(key2);
        if (matcher.find()) {
            switch (matcher.group("attr")) {
                case "MaxTotal":
                case "MaxIdle":
                case "NumActive":
                case "NumIdle":
                case "BorrowedCount":
                case "ReturnedCount":
                case "CreatedCount":
                case "DestroyedCount":
                case "DestroyedByEvictorCount": {
                    curves.add(new KpiDesc(key, "/Connections", matcher.group("pool") + " " + matcher.group("name"), matcher.group("attr")));
                    break;
                }
            }
        } else {
            if (key.startsWith("\"oracle.ucp.admin.UniversalConnectionPoolMBean:name=UniversalConnectionPoolManager-")
                    && key.endsWith("\".poolName")
            ) {
                // This fires on the poolName attribute. Its value is cast to String, so any other
                // type throws ClassCastException. The value names three sibling curves, whose keys
                // are built by cutting ".poolName" off the key and appending each attribute name.
                String poolName = (String) value;
                String p = key.substring(0, key.length() - ".poolName".length());
                curves.add(new KpiDesc(p + ".maxPoolSize", "/Connections"
                        , poolName + " Connections", "maxPoolSize"
                ));
                curves.add(new KpiDesc(p + ".availableConnectionsCount", "/Connections"
                        , poolName + " Connections", "availableConnectionsCount"
                ));
                curves.add(new KpiDesc(p + ".connectionHarvestMaxCount", "/Connections"
                        , poolName + " Connections", "connectionHarvestMaxCount"
                ));
            }
            // The key needs a double quote right before the dot that starts an OraPool attribute.
            // Name and attribute joined with a dot serve as both the curve name and the label.
            Pattern2.Matcher2 m = ORA.matcher(key);
            if (m.find()) {
                curves.add(new KpiDesc(key, "/Extra", m.buildString("${name}.${ext}"), m.buildString("${name}.${ext}")));
            }
        }
    }
}
