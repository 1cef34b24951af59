/*
 * Reads Postgres metrics. validate accepts the aliases psql, postgresql and postgres, fills in
 * defaults for host, port, user, password and database name, and builds a JDBC URL. visit opens
 * one connection and one Statement from those settings and runs five catalog queries in sequence
 * through the shared Statement; each query closes its ResultSet before the next one starts. Every
 * value is reported as a primitive through the context's visitor, under a path built by baseName.
 * An SQLException in any query ends the remaining ones and is logged.
 */
package net.obnevex.jvmon.extension.source.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnSourceDBExtensionPostgres implements JvmOnSourceDBExtension {
    /**
     * Canonical dbType stored in ConfigSourceDB2, whichever alias matched.
     */
    public static final String POSTGRESQL = "postgresql";

    public JvmOnSourceDBExtensionPostgres() {
    }

    @Override
    public void visit(JvmOnSourceRunContext context, JvmOnSourceDBConfig configSource, ConfigSourceDB2 db){
        NamePathVisitor visitor = context.visitor();

        // Connection and Statement are closed when the block exits, including after a failed
        // query.
        try (Connection connection = DriverManager.getConnection(db.url, db.username, db.password);
             Statement stmt = connection.createStatement();
        ) {
            // Computed once; every metric path hangs below it.
            JvmOnParam baseName = baseName(configSource);

            // Disk usage per table
            visit_pg_total_relation_size(visitor, baseName, stmt, connection, configSource, db);

            // Cache Hit Ratio
            visit_pg_statio_user_tables(visitor, baseName, stmt, connection, configSource, db);

            // Active Connections (%)
            visit_active_connections(visitor, baseName, stmt, connection, configSource, db);

            // Index Effectiveness
            visit_pg_stat_user_tables(visitor, baseName, stmt, connection, configSource, db);

            // Deadlock Count
            visit_deadlocks(visitor, baseName, stmt, connection, configSource, db);


        } catch (SQLException ex) {
            // Only SQLException is caught here; other exceptions reach JvmOnSourceDB.visit, which
            // logs them.
            JvmOnLog.log(NMsg.ofC("postgres connected failed : %s", ex).asError(ex));
        }
    }

    private void visit_active_connections(NamePathVisitor visitor, JvmOnParam baseName, Statement stmt, Connection connection, JvmOnSourceDBConfig configSource, ConfigSourceDB2 db) throws SQLException {
        // An aggregate without GROUP BY, so exactly one row comes back: for example, 25 active
        // sessions with max_connections 100 give 25 and 0.25. The CASE returns 0 instead of
        // dividing when the setting is not positive.
        String sql1_active_ratio = "SELECT \n" +
                "    count(*) as active_connections,\n" +
                "    CASE \n" +
                "        WHEN (SELECT setting::numeric FROM pg_settings WHERE name = 'max_connections') > 0 \n" +
                "        THEN round(count(*)::numeric / (SELECT setting::numeric FROM pg_settings WHERE name = 'max_connections'), 4)\n" +
                "        ELSE 0 \n" +
                "    END as active_percentage\n" +
                "FROM pg_stat_activity\n" +
                "WHERE state = 'active'";
        try (ResultSet rs = stmt.executeQuery(sql1_active_ratio)) {
            JvmOnParam statName = baseName.resolve("pg_stat_activity");
            // The query yields one row, so each metric is visited once per run.
            while (rs.next()) {
                long active_connections = rs.getLong(1);
                double active_percentage = rs.getDouble(2);
                visitor.visitPrimitive(statName.resolve("active_connections"), active_connections, false);
                visitor.visitPrimitive(statName.resolve("active_percentage"), active_percentage, false);
            }
        }
    }

    private void visit_pg_stat_user_tables(NamePathVisitor visitor, JvmOnParam baseName, Statement stmt, Connection connection, JvmOnSourceDBConfig configSource, ConfigSourceDB2 db) throws SQLException {
        // Takes the ten tables with the most sequential scans. For example, idx_scan 30 and
        // seq_scan 10 give 0.75, and a table never scanned gives 1.
        String sql2_index_usage = "SELECT \n" +
                "    relname as table_name,\n" +
                "    seq_scan,\n" +
                "    idx_scan,\n" +
                "    CASE \n" +
                "        WHEN (idx_scan + seq_scan) = 0 THEN 1 -- If no scans, assume \"healthy\" (100%)\n" +
                "        ELSE round(idx_scan::numeric / (idx_scan + seq_scan)::numeric, 4) \n" +
                "    END as index_usage_ratio\n" +
                "FROM pg_stat_user_tables\n" +
                "ORDER BY seq_scan DESC\n" +
                "LIMIT 10";
        try (ResultSet rs = stmt.executeQuery(sql2_index_usage)) {
            JvmOnParam statName = baseName.resolve("pg_stat_user_tables");
            while (rs.next()) {
                String table_name = rs.getString(1);
                // Each table name becomes its own path segment, holding three children.
                JvmOnParam tablePathName = statName.resolve(table_name);
                long seq_scan = rs.getLong(2);
                long idx_scan = rs.getLong(3);
                // getLong and getDouble return 0 for SQL NULL, so a NULL idx_scan, as on a table
                // with no index, reads as 0 for both idx_scan and the ratio.
                double index_usage_ratio = rs.getDouble(4);
                visitor.visitPrimitive(tablePathName.resolve("seq_scan"), seq_scan, false);
                visitor.visitPrimitive(tablePathName.resolve("idx_scan"), idx_scan, false);
                visitor.visitPrimitive(tablePathName.resolve("index_usage_ratio"), index_usage_ratio, false);
            }
        }
    }

    private void visit_deadlocks(NamePathVisitor visitor, JvmOnParam baseName, Statement stmt, Connection connection, JvmOnSourceDBConfig configSource, ConfigSourceDB2 db) throws SQLException {
        // Filters to the connected database, so normally one row comes back.
        String sql3_deadlocks = "SELECT deadlocks FROM pg_stat_database WHERE datname = current_database()";
        try (ResultSet rs = stmt.executeQuery(sql3_deadlocks)) {
            JvmOnParam statName = baseName.resolve("pg_stat_database");
            while (rs.next()) {
                long deadlocks = rs.getLong(1);
                visitor.visitPrimitive(statName.resolve("deadlocks"), deadlocks, false);
            }
        }
    }

    /**
     * Paths are rooted at net.obnevex.jvmon.extensions.db, then the source id, then the raw
     * configured database name rather than the defaulted dbName.
     */
    private JvmOnParam baseName(JvmOnSourceDBConfig configSource) {
        return JvmOnParam.parse("net.obnevex.jvmon.extensions.db")
                .resolve(configSource.id)
                .resolve(configSource.database)
                ;
    }

    private void visit_pg_total_relation_size(NamePathVisitor visitor, JvmOnParam baseName, Statement stmt, Connection connection, JvmOnSourceDBConfig configSource, ConfigSourceDB2 db) throws SQLException {
        JvmOnParam statName = baseName.resolve("pg_total_relation_size");
        // Ten largest tables in the public schema by pg_total_relation_size, which counts table,
        // index and TOAST bytes; quote_ident lets mixed-case names resolve.
        String sql1_total_relation_size = "select table_name, pg_total_relation_size(quote_ident(table_name)) from information_schema.tables where table_schema = 'public' order by 2 desc limit 10";
        try (ResultSet rs = stmt.executeQuery(sql1_total_relation_size)) {
            while (rs.next()) {
                String table_name = rs.getString(1);
                long pg_total_relation_size = rs.getLong(2);
                // Path: baseName, pg_total_relation_size, table name, size.
                visitor.visitPrimitive(statName.resolve(table_name).resolve("size"), pg_total_relation_size, false);
            }
        }
    }

    private void visit_pg_statio_user_tables(NamePathVisitor visitor, JvmOnParam baseName, Statement stmt, Connection connection, JvmOnSourceDBConfig configSource, ConfigSourceDB2 db) throws SQLException {
        JvmOnParam statName = baseName.resolve("statio");

        // Sums heap block reads and buffer hits across all user tables. For example, 990 hits and
        // 10 reads give 0.99, and no activity gives 1.
        String cache_hit_sql= "SELECT \n" +
                "    sum(heap_blks_read) as heap_read,\n" +
                "    sum(heap_blks_hit) as heap_hit,\n" +
                "    CASE \n" +
                "        WHEN (sum(heap_blks_hit) + sum(heap_blks_read)) = 0 THEN 1 -- Default to 100% if no activity\n" +
                "        ELSE round(sum(heap_blks_hit)::numeric / (sum(heap_blks_hit) + sum(heap_blks_read))::numeric, 4) \n" +
                "    END as cache_hit_ratio\n" +
                "FROM pg_statio_user_tables";
        try (ResultSet rs = stmt.executeQuery(cache_hit_sql)) {

            while (rs.next()) {
                long heap_blks_read = rs.getLong(1);
                long heap_blks_hit = rs.getLong(2);
                // With no user tables the sums are NULL, so the CASE falls through to ELSE and
                // yields NULL, and all three values read as 0.
                double cache_hit_ratio = rs.getDouble(3);
                visitor.visitPrimitive(statName.resolve("heap_blks_read"), heap_blks_read, false);
                visitor.visitPrimitive(statName.resolve("heap_blks_hit"), heap_blks_hit, false);
                visitor.visitPrimitive(statName.resolve("cache_hit_ratio"), cache_hit_ratio, false);
            }
        }
    }

    @Override
    public ConfigSourceDB2 validate(String dbType, JvmOnSourceDBConfig config) {
        // dbType arrives trimmed and kebab-cased from JvmOnSourceDB.visit; anything outside the
        // three aliases returns null so the next extension can try.
        switch (dbType) {
            case "psql":
            case POSTGRESQL:
            case "postgres": {
                ConfigSourceDB2 result = new ConfigSourceDB2();
                result.dbType = POSTGRESQL;
                result.db = config;
                // Blank or missing values fall back: host to localhost, user and password to fixed
                // literals, and database to postgres.
                result.host = NLiteral.of(NStringUtils.trimToNull(config.host)).asString().orElse("localhost");
                result.username = NLiteral.of(NStringUtils.trimToNull(config.username)).asString().orElse("postgres");
                result.password = NLiteral.of(NStringUtils.trimToNull(config.password)).asString().orElse("password");
                // Zero, the parsed default, and negative ports both select 5432.
                result.port = config.port > 0 ? config.port : 5432;
                result.dbName = NLiteral.of(NStringUtils.trimToNull(config.database)).asString().orElse("postgres");
                result.url = NBlankable.isNonBlank(result.url) ? result.url : ("jdbc:postgresql://" + result.host + ":" + result.port + "/" + result.dbName);
                return result;
            }
        }
        return null;
    }
}
