/*
 * SQLite dialect for the cxb layer that passes values and SQL types through unchanged, wraps names
 * in the [%s] template and has no type mapper. Queries are rendered by the dkb generator selected
 * with Sqlite, and copies made by c() keep the same url.
 */
package EvneRel;

import java.sql.SQLException;

class SqliteDialect extends cxb {
    private String url;
    
    public SqliteDialect(String url) {
        this.url = url;
    }
    
    @Override
    public String a() {
        return url;
    }

    @Override
    public boolean d() {
        return true;
    }
    
    @Override
    public boolean e() {
        return true;
    }
    
    @Override
    public boolean f() {
        return true;
    }
    
    @Override
    public String b() {
        return "[%s]";
    }
    
    @Override
    public int a(int type) {
        return type;
    }

    @Override
    public Object a(Object object, int sqlType) throws SQLException {
        return object;
    }
    
    @Override
    public String a(lmb query) throws Exception {
        dkb generator = dkb.a("Sqlite");
        generator.a(n());
        return generator.b(query.b());
    }
    
    @Override
    protected cxb c() {
        return new SqliteDialect(url);
    }

    @Override
    public chb g() {
        return null;
    }
}
