/*
 * Registers connection-pool KPIs from individual reading keys. Three kinds of key are handled:
 * commons-pool GenericObjectPool attributes from a fixed list, three Oracle UCP pool metrics
 * labelled with the pool's poolName value, and any key matching the OraPool pattern, which is
 * filed under /Extra. The UCP and OraPool checks run only when the pool pattern fails.
 */
package net.obnevex.jvmon.kpi.factories;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.kpi.KpiConfigManager;
import net.obnevex.jvmon.kpi.KpiDesc;
import net.obnevex.jvmon.kpi.KpiFactory;
import net.obnevex.jvmon.kpi.util.Pattern2;

public class ConnectionPoolFactory implements KpiFactory {

    private Pattern2 ORA = Pattern2.compile(".+:type=(?<name>[a-zA-Z0-9-_.]+)\"\\.(?<ext>(OraPool.*))");
    private static Pattern DBCP = Pattern.compile(
            "'org\\.apache\\.commons\\.(?<pool>(pool2|pool)):name=(?<name>[^,]+),type=GenericObjectPool'\\.(?<attr>[^,]+)"
    );

    @Override
    public void createKpisFor(NamePath o, Object value, KpiConfigManager curves) {
        String k = o.toString();
        // The pool pattern is written with single quotes, so only this copy of the key has its
        // double quotes swapped; the other checks use the raw key.
        String k2 = k.replace("\"", "'");
        Matcher matcher = DBCP.matcher(k2);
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
                case "DestroyedByEvictorCount":{
                    curves.add(new KpiDesc(k,"/Connections",matcher.group("pool")+" "+ matcher.group("name"),
                            matcher.group("attr")));
                    break;
                }
            }
        } else {
            if (k.startsWith("\"" + "oracle.ucp.admin.UniversalConnectionPoolMBean:name=UniversalConnectionPoolManager-")
                    && k.endsWith("\".poolName")
                    ) {
               // The reading's value is taken as the pool's display name. Sibling metric keys are
               // built by stripping ".poolName", so a key ending in -x".poolName turns into the
               // prefix ending in -x" plus ".maxPoolSize".
               String poolName=(String)value;
                String p = k.substring(0, k.length() - ".poolName".length());
                curves.add(new KpiDesc(p+".maxPoolSize","/Connections",poolName+" Connections","maxPoolSize"));
                curves.add(new KpiDesc(p+".availableConnectionsCount","/Connections",poolName+" Connections","availableConnectionsCount"));
                curves.add(new KpiDesc(p+".connectionHarvestMaxCount","/Connections",poolName+" Connections","connectionHarvestMaxCount"));
            }
            // This check runs whether or not the UCP check matched.
            Pattern2.Matcher2 m = ORA.matcher(k);
            if (m.find()) {
                // The name and ext groups build both the label and the name of the curve.
                curves.add(new KpiDesc(k,"/Extra",m.buildString("${name}.${ext}"),m.buildString("${name}.${ext}")));
            }
        }
    }


}
