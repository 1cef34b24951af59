package net.obnevex.jvmon.extension.source.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.jvmon.extension.SourceDumpRun;

/**
 * Needs the local PostgreSQL with role and database jvmon (password jvmon), as the CI creates.
 */
class JvmOnSourceDBTest {

    @Test
    void dumpsPostgresStatistics(@TempDir Path dir) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/jvmon", "jvmon", "jvmon");
             Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS jvmon_test_items");
            st.execute("CREATE TABLE jvmon_test_items(id int PRIMARY KEY, name text)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO jvmon_test_items SELECT g, ? FROM generate_series(1, ?) g")) {
                ps.setString(1, "item");
                ps.setInt(2, 2000);
                ps.executeUpdate();
            }
            List<String> out = SourceDumpRun.dump(dir, "db(id:\"pg\", dbType:\"postgres\", host:\"localhost\", port:5432,"
                    + " database:\"jvmon\", username:\"jvmon\", password:\"jvmon\", topTablesBySize:5)");
            String p = "net.obnevex.jvmon.extensions.db.pg.jvmon.";
            assertTrue(Long.parseLong(SourceDumpRun.value(out, p + "pg_total_relation_size.jvmon_test_items.size")) > 8192,
                    out::toString);
            assertTrue(Long.parseLong(SourceDumpRun.value(out, p + "pg_stat_activity.active_connections")) >= 1);
            double hit = Double.parseDouble(SourceDumpRun.value(out, p + "statio.cache_hit_ratio"));
            assertTrue(hit >= 0 && hit <= 1);
            assertEquals("0", SourceDumpRun.value(out, p + "pg_stat_database.deadlocks"));
            assertTrue(SourceDumpRun.value(out, p + "pg_stat_user_tables.jvmon_test_items.seq_scan") != null);
            st.execute("DROP TABLE jvmon_test_items");
        }
    }
}
