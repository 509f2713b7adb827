/*
 * Base class of a SQL dialect. Subclasses supply the driver, the capability flags, the SQL writer
 * settings and the query text. The defaults here give double-quote identifier quoting, a '?'
 * parameter marker, and types and values bound unchanged.
 */
package EvneRel;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

/**
 * Base of the SQL dialects.
 */
abstract class cxb {
    /** The driver class or JDBC URL. */
    public abstract String a();

    /** The identifier quoting format. */
    public String b() {
        return "\"%s\"";
    }

    /** A copy of this dialect. */
    protected abstract cxb c();

    /** The identifier quoted for this dialect. */
    public String c(String name) {
        // Delegates to d, so a subclass that overrides d changes both ways of quoting.
        return d(name);
    }

    public String d(String name) {
        return String.format(b(), name);
    }

    /** Capability flags of the dialect. */
    public abstract boolean d();

    public abstract boolean e();

    public abstract boolean f();

    /** How the dialect writes SQL, or null. */
    public abstract chb g();

    /** The parameter marker. */
    public String h() {
        return "?";
    }

    /** The version. */
    public String i() throws Exception {
        return "";
    }

    public boolean l() {
        return false;
    }

    /** The options for the SQL writer. */
    public njb n() {
        njb options = new njb();
        // The marker comes from h(), so a subclass that overrides h changes what the writer emits
        // for each parameter.
        options.setProperty("parametermarker", h());
        return options;
    }

    /** The SQL type a value of this type is bound as. */
    public int a(int type) {
        return type;
    }

    /** The value as it is bound. */
    public Object a(Object object, int sqlType) throws SQLException {
        return object;
    }

    /** The SQL text of a query. */
    public abstract String a(lmb query) throws Exception;

    /** A statement that upserts the rows of tmpTable into table. */
    public String a(String table, String tmpTable, List<String> names, int[] primaryCols) throws Exception {
        // Dialects that keep this default throw SQLFeatureNotSupportedException for upserts.
        throw new SQLFeatureNotSupportedException("Upsert is not supported.");
    }
}
