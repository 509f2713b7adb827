/*
 * Turns SQL text into a query tree: the Parser constructor splits the text into tokens, then
 * recursive-descent methods consume them through the shared position pos, each leaving pos after
 * its part. statement chooses the kind from the first token; condition, conjunction and predicate
 * build the WHERE tree; operand reads single values. parse succeeds only when every token is
 * consumed.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement and its parsed query. The parser takes SELECT [TOP n] items [FROM t]
 * [WHERE ...] [ORDER BY c [ASC|DESC], ...] [LIMIT n [OFFSET m]]; INSERT INTO t (c, ...) VALUES
 * (v, ...); UPDATE t SET c = v, ... [WHERE ...]; DELETE FROM t [WHERE ...]. Conditions take
 * comparisons, IN (list or subquery), LIKE, IS [NOT] NULL, AND, OR and parentheses; operands are
 * columns, quoted strings, numbers, NULL, '?' parameters and function calls.
 */
public class SqlStatement {
    private final QueryExpression query;

    public SqlStatement(QueryExpression query) {
        this.query = query;
    }

    public static SqlStatement parse(String sql) throws SchemaException {
        Parser p = new Parser(sql);
        QueryExpression q = p.statement();
        // Tokens left after a complete statement, as in "SELECT a FROM t extra", are an error
        // rather than being ignored.
        if (p.pos < p.tokens.size()) {
            throw p.error();
        }
        return new SqlStatement(q);
    }

    public StatementType getStatementType() {
        return query.getStatementType();
    }

    public QueryExpression getQuery() {
        return query;
    }

    /** The query when it is a SELECT, else null. */
    public SelectQuery getSelect() {
        return query instanceof SelectQuery ? (SelectQuery) query : null;
    }

    private static final class Parser {
        final List<String> tokens = new ArrayList<>();
        /**
         * Index of the next unread token, moved forward by accept, name, number and operand.
         */
        int pos;
        /**
         * Count of '?' seen so far, which is also the index the next one gets.
         */
        int parameters;
        private final String sql;

        Parser(String sql) throws SchemaException {
            this.sql = sql;
            int i = 0;
            while (i < sql.length()) {
                char c = sql.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                } else if (c == '\'') {
                    i++;
                    while (i < sql.length() && (sql.charAt(i) != '\'' || (i + 1 < sql.length() && sql.charAt(i + 1) == '\''))) {
                        i += sql.charAt(i) == '\'' ? 2 : 1;
                    }
                    // Steps past the closing quote; if the text ended inside the string, i lands
                    // one past the end and the check below reports it.
                    i++;
                } else if (c == '[' || c == '"') {
                    // When the closing ] or double quote is missing, indexOf gives -1, so i
                    // becomes 0 and the check below reports it.
                    i = sql.indexOf(c == '[' ? ']' : '"', i + 1) + 1;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '.') {
                    while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || "_@.:$".indexOf(sql.charAt(i)) >= 0)) {
                        i++;
                    }
                } else if (sql.startsWith("<=", i) || sql.startsWith(">=", i) || sql.startsWith("<>", i) || sql.startsWith("!=", i)) {
                    i += 2;
                } else if ("(),*=<>?;-+".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new SchemaException("400", "Unexpected character '" + c + "' in: " + sql);
                }
                // Catches both unterminated cases: no progress past start, or a position beyond
                // the end.
                if (i <= start || i > sql.length()) {
                    throw new SchemaException("400", "Unterminated text in: " + sql);
                }
                tokens.add(sql.substring(start, i));
            }
            // Only one trailing semicolon is dropped, so "SELECT 1;" parses; a semicolon anywhere
            // else stays a token.
            if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).equals(";")) {
                tokens.remove(tokens.size() - 1);
            }
        }

        SchemaException error() {
            // Names the token where parsing stopped, or says end when every token was read.
            return new SchemaException("400", "Syntax error near '" + (pos < tokens.size() ? tokens.get(pos) : "end")
                    + "' in: " + sql);
        }

        String peek() {
            // Gives an empty string past the last token, so accept and the keyword checks fail
            // there instead of going out of bounds.
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) throws SchemaException {
            if (!accept(word)) {
                throw error();
            }
        }

        String name() throws SchemaException {
            String t = peek();
            // A name must begin with a letter, _, @, [ or a double quote, so a number or a quoted
            // string is rejected here.
            if (t.isEmpty() || !(Character.isLetter(t.charAt(0)) || "_@[\"".indexOf(t.charAt(0)) >= 0)) {
                throw error();
            }
            pos++;
            // Strips the enclosing brackets or quotes: [My Col] gives My Col.
            return t.charAt(0) == '[' || t.charAt(0) == '"' ? t.substring(1, t.length() - 1) : t;
        }

        int number() throws SchemaException {
            try {
                // pos++ runs before get, so when the token is missing or not an int, stepping back
                // makes the error name that token.
                return Integer.parseInt(tokens.get(pos++));
            } catch (RuntimeException e) {
                pos--;
                throw error();
            }
        }

        QueryExpression statement() throws SchemaException {
            // SELECT is only peeked because select expects it itself, which also lets IN
            // subqueries call select directly.
            if (peek().equalsIgnoreCase("SELECT")) {
                return select();
            }
            if (accept("INSERT")) {
                expect("INTO");
                DataModificationQuery q = new DataModificationQuery(StatementType.INSERT, name());
                expect("(");
                // Both lists need at least one entry; the parser does not compare their counts.
                do {
                    q.columns.add(name());
                } while (accept(","));
                expect(")");
                expect("VALUES");
                expect("(");
                do {
                    q.values.add(operand());
                } while (accept(","));
                expect(")");
                return q;
            }
            if (accept("UPDATE")) {
                DataModificationQuery q = new DataModificationQuery(StatementType.UPDATE, name());
                expect("SET");
                // Columns and values are filled in step, so values.get(i) belongs to
                // columns.get(i).
                do {
                    q.columns.add(name());
                    expect("=");
                    q.values.add(operand());
                } while (accept(","));
                if (accept("WHERE")) {
                    q.where = condition();
                }
                return q;
            }
            if (accept("DELETE")) {
                expect("FROM");
                DataModificationQuery q = new DataModificationQuery(StatementType.DELETE, name());
                if (accept("WHERE")) {
                    q.where = condition();
                }
                return q;
            }
            throw error();
        }

        SelectQuery select() throws SchemaException {
            expect("SELECT");
            SelectQuery q = new SelectQuery();
            if (accept("TOP")) {
                q.top = new TopClause(number());
            }
            do {
                SelectItem item = accept("*") ? new ColumnRef("*") : operand();
                // An alias, after AS or as a bare word that opens no clause, is read and dropped:
                // in "SELECT a x FROM t" the column stays a.
                if (accept("AS") || (!peek().isEmpty() && Character.isLetter(peek().charAt(0))
                        && !peek().toUpperCase().matches("FROM|WHERE|ORDER|LIMIT"))) {
                    name();
                }
                q.items.add(item);
                q.columns.add(item.getName());
            } while (accept(","));
            if (accept("FROM")) {
                q.tableName = name();
            }
            if (accept("WHERE")) {
                q.where = condition();
            }
            if (accept("ORDER")) {
                expect("BY");
                // Sort keys are plain names; DESC gives descending, ASC or nothing gives
                // ascending.
                do {
                    String column = name();
                    boolean desc = accept("DESC");
                    if (!desc) {
                        accept("ASC");
                    }
                    q.orderBy.add(new OrderByClause(column, desc));
                } while (accept(","));
            }
            if (accept("LIMIT")) {
                q.limit = number();
                if (accept("OFFSET")) {
                    q.offset = number();
                }
            }
            return q;
        }

        FilterExpression condition() throws SchemaException {
            FilterExpression left = conjunction();
            // OR binds looser than AND and groups to the left: a OR b AND c gives Or(a, And(b,
            // c)), and a OR b OR c gives Or(Or(a, b), c).
            while (accept("OR")) {
                left = new LogicalFilter(LogicalOperator.Or, left, conjunction());
            }
            return left;
        }

        FilterExpression conjunction() throws SchemaException {
            FilterExpression left = predicate();
            while (accept("AND")) {
                left = new LogicalFilter(LogicalOperator.And, left, predicate());
            }
            return left;
        }

        FilterExpression predicate() throws SchemaException {
            // A leading parenthesis always opens a nested condition, so an operand cannot itself
            // begin with one.
            if (accept("(")) {
                FilterExpression inner = condition();
                expect(")");
                return inner;
            }
            SelectItem left = operand();
            if (accept("IS")) {
                boolean not = accept("NOT");
                expect("NULL");
                return new ComparisonFilter(not ? ComparisonOperator.IS_NOT_NULL : ComparisonOperator.IS_NULL, left, null);
            }
            if (accept("IN")) {
                expect("(");
                ComparisonFilter in;
                // The subquery uses this same parser, so the '?' numbering continues through it.
                if (peek().equalsIgnoreCase("SELECT")) {
                    in = new ComparisonFilter(ComparisonOperator.IN, left, null, null, select());
                } else {
                    List<SelectItem> values = new ArrayList<>();
                    do {
                        values.add(operand());
                    } while (accept(","));
                    in = new ComparisonFilter(ComparisonOperator.IN, left, null, values, null);
                }
                expect(")");
                return in;
            }
            if (accept("LIKE")) {
                return new ComparisonFilter(ComparisonOperator.LIKE, left, operand());
            }
            String op = peek();
            for (ComparisonOperator candidate : ComparisonOperator.values()) {
                // Matches the token against each operator's sql text, with != also taken as
                // NOT_EQUAL.
                if (candidate.sql.equals(op) || (op.equals("!=") && candidate == ComparisonOperator.NOT_EQUAL)) {
                    pos++;
                    return new ComparisonFilter(candidate, left, operand());
                }
            }
            throw error();
        }

        SelectItem operand() throws SchemaException {
            String t = peek();
            if (accept("?")) {
                // The first '?' gets index 0 and the next 1, in reading order across the whole
                // statement.
                return new LiteralValue(null, parameters++);
            }
            if (accept("NULL")) {
                return new LiteralValue(null);
            }
            if (t.startsWith("'")) {
                pos++;
                // Removes the outer quotes and turns each doubled quote into one: 'it''s' gives
                // it's.
                return new LiteralValue(t.substring(1, t.length() - 1).replace("''", "'"));
            }
            if (t.equals("-") || (!t.isEmpty() && (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.'))) {
                pos++;
                // A minus token joins the token after it: "- 5" gives -5.
                String digits = t.equals("-") ? "-" + tokens.get(pos++) : t;
                try {
                    // A dot makes a Double, otherwise a Long: 2.5 gives 2.5 and 42 gives 42L; a
                    // token such as 12ab becomes a syntax error.
                    return new LiteralValue(digits.contains(".") ? (Object) Double.valueOf(digits) : (Object) Long.valueOf(digits));
                } catch (RuntimeException e) {
                    throw error();
                }
            }
            String name = name();
            // A name followed by '(' is a function call; * or an immediate ')' gives no arguments,
            // as in COUNT(*).
            if (accept("(")) {
                List<SelectItem> args = new ArrayList<>();
                if (!accept("*") && !peek().equals(")")) {
                    do {
                        args.add(operand());
                    } while (accept(","));
                }
                expect(")");
                return new FunctionCall(name, args);
            }
            return new ColumnRef(name);
        }
    }
}
