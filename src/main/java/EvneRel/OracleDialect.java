/*
 * Oracle dialect for the cxb layer: it turns Boolean values into 1 or 0 and reports BOOLEAN
 * columns as INTEGER, pages queries by wrapping them around ROWNUM, and builds MERGE statements
 * that upsert rows from a temporary table. The driver class defaults to oracle.jdbc.OracleDriver
 * and is carried into the copies made by c(). The cjb type mapper is one static instance shared by
 * every dialect object.
 */
package EvneRel;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

class OracleDialect extends cxb {
    public static final chb typeMapper = new cjb();
    private String driverClass;
    
    public OracleDialect(String driverClass) {
        this.driverClass = driverClass;
    }
    
    public OracleDialect() {
        this("oracle.jdbc.OracleDriver");
    }

    @Override
    public chb g() {
        return typeMapper;
    }

    @Override
    public String h() {
        return "?";
    }

    @Override
    public boolean l() {
        return true;
    }

    @Override
    public boolean d() {
        return false;
    }

    @Override
    public boolean e() {
        return false;
    }

    @Override
    public boolean f() {
        return false;
    }
    
    @Override
    public Object a(Object object, int sqlType) throws SQLException {
        if (object instanceof Boolean) {
            // Autoboxes to Integer 1 or 0, which matches a(int) mapping BOOLEAN to INTEGER.
            return ((Boolean)object).booleanValue() ? 1 : 0;
        } 
        else {
            return super.a(object, sqlType);
        }
    }

    @Override
    public int a(int type) {
        switch (type) {
            case Types.BOOLEAN: 
                return Types.INTEGER;
            default: 
                return type;
        }
    }
    
    @Override
    protected cxb c() {
        return new OracleDialect(driverClass);
    }

    @Override
    public String a(lmb query) throws Exception {
        return buildPagedQuery(query, n(), g());
    }
    
    static String buildPagedQuery(lmb query, njb properties, chb typeMapper) throws Exception {
        omb page = query.g();
        dkb formatter = dkb.a(typeMapper);
        formatter.a(properties);
        // With a null page, the formatted query is returned unwrapped.
        if (page != null) {
            String format = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({0}) \"SQL\" ) WHERE \"ROW_NUMBER\" {1}";
            // With l()=20 and m()=10 the condition is ROW_NUMBER > 20 and ROW_NUMBER <= 30. With
            // only l()=20 it is > 20, and with only m()=10 it is <= 10. When neither is positive,
            // control falls through to the plain query.
            if (page.m() > 0 && page.l() > 0) {
                String condition = "> " + page.l() + " and \"ROW_NUMBER\" <= " + (page.m() + page.l());
                return mse.d(format, new String[] {formatter.b(query.b()), condition});
            } 
            else if (page.m() > 0 || page.l() > 0) {
                if (page.l() > 0) {
                    String condition = "> " + page.l();
                    return mse.d(format, new String[] {formatter.b(query.b()), condition});
                } 
                else {
                    if (page.m() > 0) {
                        String condition = "<= " + page.m();
                        format = mse.d(format, new String[] {formatter.b(query.b()), condition});
                    }
                    
                    return format;
                }
            }
        }
        return formatter.b(query.b());
    }

    @Override
    public String a() {
        return driverClass;
    }
    
    @Override
    public String a(String table, String tmpTable, List<String> names, int[] primaryCols) throws Exception {
        StringBuilder keyExpr = new StringBuilder();
        StringBuilder updateExpr = new StringBuilder();
        StringBuilder fieldExpr = new StringBuilder();
        StringBuilder valueExpr = new StringBuilder();
        // Each column goes into the insert list and, as B.<name>, into the values. A column whose
        // index appears in primaryCols joins the ON key with AND, and every other column joins the
        // UPDATE SET list. For names [id, name] and primaryCols [0] this yields ON (A.id=B.id)
        // WHEN MATCHED THEN UPDATE SET A.name=B.name, with each name passed through c().
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (fieldExpr.length() > 0) {
                fieldExpr.append(",");
            }
            
            fieldExpr.append(c(name));
            boolean primary = false;
            for (int j = 0; j < primaryCols.length; j++) {
                if (primaryCols[j] != i) {
                    continue;
                }
                
                primary = true;
                if (keyExpr.length() > 0) { 
                    keyExpr.append(" AND ");
                }
                
                keyExpr.append("A.").append(c(name)).append("=B.").append(c(name));
                // The break keeps a column from being added twice when its index is repeated in
                // primaryCols.
                break;
            }
            
            if (!primary) {
                if (updateExpr.length() > 0) {
                    updateExpr.append(",");
                }
                
                updateExpr.append("A.").append(c(name)).append("=B.").append(c(name));
            }
            
            if (valueExpr.length() > 0) { 
                valueExpr.append(",");
            }
            
            valueExpr.append("B.").append(c(name));
        }
        // When every column is a key, the WHEN MATCHED clause is left out, since there is nothing
        // to update.
        return "MERGE INTO " + table + " A USING " + tmpTable + " B ON (" + keyExpr.toString() + ")" + 
            (updateExpr.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateExpr.toString() : "") +
            " WHEN NOT MATCHED THEN INSERT (" + fieldExpr.toString() + ") VALUES (" + valueExpr.toString() + ")";
    }

    @Override
    public String i() throws Exception {
        return "9.0.0";
    }

    @Override
    public String d(String name) {
        if (!mse.H(name)) {
            name = mse.D(name);
        }
        return String.format(b(), name);
    }
}
