/*
 * Reads database metrics: parse turns a list-container element into a JvmOnSourceDBConfig, and
 * visit hands that config to the first registered extension whose validate accepts the normalized
 * dbType. That extension then queries the database and reports values through the run context's
 * visitor. Only a Postgres extension is registered, so other dbType values produce no metrics.
 */
package net.obnevex.jvmon.extension.source.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnSourceDB implements JvmOnSource {
    /**
     * Tried in order by visit; the first extension returning non-null from validate handles the
     * source.
     */
    private List<JvmOnSourceDBExtension> extensions = new ArrayList<>(Arrays.asList(
            new JvmOnSourceDBExtensionPostgres()
    ));

    public JvmOnSourceDB() {
    }

    @Override
    public String[] names() {
        return new String[]{"db", "database"};
    }


    @Override
    public JvmOnSourceConfig parse(NElement element) {
        JvmOnSourceDBConfig config = new JvmOnSourceDBConfig();
        // get() expects the element to be a list container; each key below is read on its own, and
        // a missing key becomes null or 0.
        NListContainerElement obj = element.asListContainer().get();
        config.enabled = JvmOnTsonUtils.booleanArg(obj, "enabled").orNull();
        config.dbType = JvmOnTsonUtils.stringArg(obj, "dbType").orNull();
        config.topTablesBySize = JvmOnTsonUtils.intArg(obj, "topTablesBySize").orElse(0);
        config.host = JvmOnTsonUtils.stringArg(obj, "host").orNull();
        config.database = JvmOnTsonUtils.stringArg(obj, "database").orNull();
        config.username = JvmOnTsonUtils.stringArg(obj, "username").orNull();
        config.password = JvmOnTsonUtils.stringArg(obj, "password").orNull();
        // Zero means no port was given; the Postgres extension replaces any port of zero or less
        // with 5432.
        config.port = JvmOnTsonUtils.intArg(obj, "port").orElse(0);
        return config;
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{
                JvmOnSourceDBConfig.class,
        };
    }

    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext context) {
        JvmOnSourceDBConfig configSource = (JvmOnSourceDBConfig) context.sourceConfig();
        for (JvmOnSourceDBExtension extension : extensions) {
            // dbType is trimmed and kebab-cased before matching, so each extension compares its
            // own aliases against that form.
            String dbType = NNameFormat.KEBAB_CASE.format(
                    NStringUtils.trim(configSource.dbType)
            );
            JvmOnSourceDBExtension.ConfigSourceDB2 db = extension.validate(
                    dbType,
                    configSource
            );
            if (db == null) {
                continue;
            }
            try {
                extension.visit(context, configSource, db);
            } catch (Exception ex) {
                JvmOnLog.log(NMsg.ofC("database source visit failed for dbType %s : %s", dbType, ex).asError());
            }
            break;
        }
        // CONTINUE is returned whether or not any extension matched or succeeded.
        return JvmOnIterateOp.CONTINUE;
    }


    @Override
    public boolean acceptRequirement(JvmOnSourceConfig source, JvmOnSourceRequiredSource requiredSource) {
        // The required source is not examined; any DB config satisfies any requirement.
        if (source instanceof JvmOnSourceDBConfig) {
            return true;
        }
        return false;
    }
}
