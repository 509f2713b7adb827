/*
 * Tests SQL generation and evaluation with no service: the Oracle and SQLite dialects, the POWER
 * formula, the operation expression validator and range-based RecordSet logic. query() parses a
 * statement into an lmb, which the dialects turn into text. The SQLite test then runs that text on
 * an in-memory database, which shows both that it is valid and that it returns the expected rows.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SqlTest {
    private static lmb query(String sql) throws SchemaException {
        return new lmb(SqlStatement.parse(sql).getQuery());
    }

    @Test
    void oraclePagingMergeAndValues() throws Exception {
        OracleDialect o = new OracleDialect();
        // Paged Oracle forms wrap the query in a ROWNUM subquery. LIMIT 10 OFFSET 20 keeps rows
        // above 20 up to 30, a LIMIT of 0 keeps only the lower bound, and TOP 5 is treated like
        // LIMIT 5.
        String wrap = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM (SELECT \"Id\", \"Name\" FROM \"T\" WHERE \"Name\" = 'O''Neil') \"SQL\" ) WHERE \"ROW_NUMBER\" ";
        String base = "SELECT Id, Name FROM T WHERE Name = 'O''Neil'";
        assertEquals(wrap + "> 20 and \"ROW_NUMBER\" <= 30", o.a(query(base + " LIMIT 10 OFFSET 20")));
        assertEquals(wrap + "> 20", o.a(query(base + " LIMIT 0 OFFSET 20")));
        assertEquals(wrap + "<= 10", o.a(query(base + " LIMIT 10")));
        assertEquals(wrap + "<= 5", o.a(query("SELECT TOP 5 Id, Name FROM T WHERE Name = 'O''Neil'")));
        // Without LIMIT or TOP there is no wrapping; identifiers are quoted and the doubled quote
        // in the literal is kept.
        assertEquals("SELECT \"Id\", \"Name\" FROM \"T\" WHERE \"Name\" = 'O''Neil'", o.a(query(base)));

        List<String> names = List.of("ID", "A", "B");
        // With key index 0, the merge joins on ID, updates A and B, and inserts all three columns.
        assertEquals("MERGE INTO T A USING TMP B ON (A.\"ID\"=B.\"ID\") WHEN MATCHED THEN UPDATE SET A.\"A\"=B.\"A\",A.\"B\"=B.\"B\""
                + " WHEN NOT MATCHED THEN INSERT (\"ID\",\"A\",\"B\") VALUES (B.\"ID\",B.\"A\",B.\"B\")",
                o.a("T", "TMP", names, new int[] {0}));
        // Two key columns are joined with AND, leaving only A to update.
        assertTrue(o.a("T", "TMP", names, new int[] {0, 2}).contains("ON (A.\"ID\"=B.\"ID\" AND A.\"B\"=B.\"B\") WHEN MATCHED THEN UPDATE SET A.\"A\"=B.\"A\" "));
        // When every column is a key, nothing is left to update, so the WHEN MATCHED clause is
        // dropped.
        assertFalse(o.a("T", "TMP", names, new int[] {0, 1, 2}).contains("WHEN MATCHED THEN"));

        // Booleans are expected as 1 and 0, and the BOOLEAN type as INTEGER; other values and
        // types are expected unchanged.
        assertEquals(1, o.a(Boolean.TRUE, Types.BOOLEAN));
        assertEquals(0, o.a(Boolean.FALSE, Types.BOOLEAN));
        assertEquals("x", o.a("x", Types.VARCHAR));
        assertEquals(Types.INTEGER, o.a(Types.BOOLEAN));
        assertEquals(Types.DATE, o.a(Types.DATE));
        assertEquals("\"a\"\"b\"", o.d("a\"b"));
        assertEquals("9.0.0", o.i());
        assertEquals("oracle.jdbc.OracleDriver", o.a());
    }

    @Test
    void sqliteRunsTheSqlItWrites() throws Exception {
        SqliteDialect d = new SqliteDialect("jdbc:sqlite::memory:");
        assertEquals("[%s]", d.b());
        // The query has a parameter, a LIKE, a doubled quote, ORDER BY, LIMIT and OFFSET, so
        // running it tests each part of the SQLite text.
        String sql = d.a(query("SELECT name, age FROM people WHERE (age > ? AND name LIKE 'a%') OR name IN ('zed', 'q''s')"
                + " ORDER BY age DESC LIMIT 2 OFFSET 1"));
        assertTrue(sql.startsWith("SELECT [name], [age] FROM [people] WHERE"));
        try (Connection c = DriverManager.getConnection(d.a()); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE people (name TEXT, age INTEGER)");
            // With age > 15, the matches are ann 40, abe 30 and amy 20 through the LIKE, plus zed
            // 10 and q's 5 through IN. Sorted by age descending, OFFSET 1 and LIMIT 2 leave abe
            // and amy.
            s.execute("INSERT INTO people VALUES ('ann', 40), ('abe', 30), ('amy', 20), ('bob', 50), ('zed', 10), ('q''s', 5)");
            PreparedStatement p = c.prepareStatement(sql);
            p.setInt(1, 15);
            List<String> got = new ArrayList<>();
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    got.add(r.getString(1));
                }
            }
            assertEquals(List.of("abe", "amy"), got);
        }
    }

    private static PowerFormula power(String sql) throws SchemaException {
        // Takes the first select item as the POWER call and wraps each of its arguments in a
        // FormulaArgument.
        FunctionCall f = (FunctionCall) SqlStatement.parse(sql).getSelect().getItems().get(0);
        List<FormulaArgument> args = new ArrayList<>();
        f.getArguments().forEach(a -> args.add(new FormulaArgument(a)));
        return new PowerFormula(f, args);
    }

    @Test
    void powerConvertsToTheOperandType() throws Exception {
        EvaluationContext context = new EvaluationContext(Map.of("n", new TypeInfo(Types.INTEGER, 10),
                "d", new TypeInfo(Types.DECIMAL, 2)));
        RowSet row = new RowSet(List.of("n", "d", "empty"));
        row.addRow(new Object[] {3, "1.5", null});
        row.next();
        // With n = 3, POWER(n, 2) is 9, returned as a Long for n's INTEGER type.
        assertEquals(9L, power("SELECT POWER(n, 2) FROM t").evaluate(context, row));
        // d holds the string 1.5. Cubed it is 3.375, and the test expects 3.38 for d's DECIMAL
        // type.
        assertEquals("3.38", power("SELECT POWER(d, 3) FROM t").evaluate(context, row).toString());
        // A null operand yields null rather than an error.
        assertNull(power("SELECT POWER(n, empty) FROM t").evaluate(context, row));
        SchemaException e = assertThrows(SchemaException.class, () -> power("SELECT POWER() FROM t").evaluate(context, row));
        assertEquals("Invalid POWER expression.", e.getMessage());
    }

    @Test
    void validatorCollectsEveryErrorOfSelectAndDml() {
        List<Exception> errors = new ArrayList<>();
        // Returns a statement with no type for the input other, so the validator meets an unknown
        // kind; every other input compiles normally.
        QueryCompiler compiler = new QueryCompiler() {
            @Override
            QueryExpression compile(String sql) throws SchemaException {
                return sql.equals("other") ? new QueryExpression() {
                    @Override
                    public StatementType getStatementType() {
                        return null;
                    }
                } : super.compile(sql);
            }
        };
        // Seven inputs give four errors, in order: SELECT 1 has no table, the INSERT has 2 columns
        // but 1 value, the UPDATE sets a and A, and the last SELECT is a syntax error. The other
        // three inputs pass, and each error leaves the rest still validated.
        new OperationExpressionValidator(compiler, errors).visitAll(List.of("SELECT a FROM t", "SELECT 1",
                "INSERT INTO t (a, b) VALUES (1)", "UPDATE t SET a = 1, A = 2 WHERE id = 3", "other",
                "DELETE FROM t WHERE id IN (SELECT id FROM u)", "SELECT a FROM"));
        assertEquals(4, errors.size());
        assertTrue(errors.get(0).getMessage().contains("no table"));
        assertTrue(errors.get(1).getMessage().contains("2 columns but 1 values"));
        assertTrue(errors.get(2).getMessage().contains("set twice"));
        assertTrue(errors.get(3).getMessage().contains("Syntax error"));
    }

    private static RecordSet cond(String op, Object low, boolean lowIn, Object high, boolean highIn) {
        // Builds a one-range condition from an operator and two bounds with their inclusive flags;
        // null marks an open bound.
        return new RecordSet(false, op, null, new utd(low, lowIn, high, highIn));
    }

    @Test
    void recordSetsOnRanges() throws Exception {
        cqd m = new cqd();
        RecordSet gt5 = cond(">", 5, false, null, false);
        RecordSet lt3 = cond("<", null, false, 3, false);
        RecordSet le5 = cond("<=", null, false, 5, true);

        // > 5 and < 3 cannot both hold, so after compile the product is always false.
        RecordSet and = gt5.crossProduct(lt3, m);
        and.compile();
        assertTrue(and.isAlwaysFalse());

        // > 5 or <= 5 covers every value, so the union becomes one alternative that is always
        // true.
        RecordSet or = gt5.union(le5);
        assertFalse(or.hasMultiple());
        or.compile();
        assertTrue(or.isAlwaysTrue());

        // > 5 or < 3 leaves the gap 3 to 5, so both alternatives stay and neither extreme holds.
        RecordSet apart = gt5.union(lt3);
        assertEquals(2, apart.getAlternatives().size());
        apart.compile();
        assertFalse(apart.isAlwaysTrue());
        assertFalse(apart.isAlwaysFalse());

        // A true first argument negates > 5. Merging that with > 5 is expected to be always false.
        RecordSet notGt5 = new RecordSet(true, ">", null, new utd(5, false, null, false));
        RecordSet merged = new RecordSet(new ArrayList<>(List.of(notGt5.getAlternatives().get(0),
                gt5.getAlternatives().get(0))), false).merge(m);
        merged.compile();
        assertTrue(merged.isAlwaysFalse());

        // >= 1 and <= 5 leaves 1 through 5, so the product is not always false.
        RecordSet between = cond(">=", 1, true, null, false).crossProduct(le5, m);
        between.compile();
        assertFalse(between.isAlwaysFalse());
        assertTrue(new RecordSet(false, "=", Boolean.TRUE, null).union(lt3).getAlternatives().get(0).d());
    }
}
