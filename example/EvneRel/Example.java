/*
 * Runs one query from start to finish. It starts ServiceStub over a data folder (the first
 * argument, else example/data) and points a DataConnection at its base URL with an access token.
 * It parses SELECT * FROM Plans into an ExecutionContext and runs it through GroupFilterRewriter.
 * It then prints a header of column names and one line per row, joined by " | ".
 */
package EvneRel;

import java.nio.file.Path;

/**
 * Starts the service stand-in on example/data and runs SELECT * FROM Plans through
 * GroupFilterRewriter, which reads the plans of every group.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        ServiceStub stub = new ServiceStub(Path.of(args.length > 0 ? args[0] : "example/data"), 0);
        try {
            DataConnection connection = new DataConnection();
            connection.set("BaseURL", stub.getBaseUrl());
            connection.set("OAuthAccessToken", "example-token");
            SqlCommand command = new SqlCommand("SELECT * FROM Plans");
            ExecutionContext context = new ExecutionContext(new QueryContext(SqlStatement.parse(command.getText())));
            RowSet rows = new GroupFilterRewriter(connection, command).execute(context, new ExecutionRequest(), 0);
            System.out.println(String.join(" | ", rows.getColumns()));
            while (rows.next()) {
                StringBuilder line = new StringBuilder();
                for (String column : rows.getColumns()) {
                    // The separator goes before every value except the first, judged by whether
                    // the line is still empty.
                    line.append(line.length() > 0 ? " | " : "").append(rows.getValue(column));
                }
                System.out.println(line);
            }
        } finally {
            // This runs in finally, so the stub is stopped even when parsing or the query throws.
            stub.stop();
        }
    }
}
